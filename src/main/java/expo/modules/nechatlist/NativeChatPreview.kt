/*
 * Shows one message on its own. present builds the layout from the payload, width and appearance
 * JSON and binds it to a single canvas. onLayout then shifts that canvas by the bubble's top-left
 * corner, so the bubble starts at the view's origin and clipping cuts off whatever lies outside.
 * Before present is called, onLayout places nothing.
 */
package expo.modules.nechatlist

import android.content.Context

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

import org.json.JSONObject

import kotlin.math.ceil
import kotlin.math.roundToInt

class NativeChatPreview(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val canvas = MessageCanvas(context)
  private val density = resources.displayMetrics.density
  private var layout: MessageLayout? = null

  override val shouldUseAndroidLayout = true

  init {
    clipChildren = true
    addView(canvas)
  }

  fun present(value: JSONObject) {
    layout = MessageLayout(
      value.optString("payload"),
      value.optDouble("width").toFloat(),
      Palette(value.optString("appearance")),
    )
    canvas.bind("preview", layout!!, 0f, 0f)
    requestLayout()
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    layout?.let {
      val xPixels = (-it.bubble.left * density).roundToInt()
      val yPixels = (-it.bubble.top * density).roundToInt()
      // Sizes round up, so a 100.3 dp layout at density 2 gets 201 pixels.
      canvas.layout(xPixels, yPixels, xPixels + ceil(it.width * density).toInt(), yPixels + ceil(it.height * density).toInt())
    }
  }
}
