/*
 * Draws a path, given in sourceWidth by sourceHeight units, uniformly scaled to fit the view and
 * centered on both axes.
 */
package expo.modules.nechatlist

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

internal class StickerOutline(context: Context) : View(context) {
  private val paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = 0x50888888
    }

  /**
   * Assigning these fields does not redraw the view by itself.
   */
  var path: Path? = null
  var sourceWidth = 128f
  var sourceHeight = 128f

  override fun onDraw(canvas: Canvas) {
    val source = path ?: return
    // A 256×128 view with a 128×128 source gives scale 1 and a horizontal offset of 64.
    val scale = min(width / sourceWidth, height / sourceHeight)
    val save = canvas.save()
    canvas.translate((width - sourceWidth * scale) / 2f, (height - sourceHeight * scale) / 2f)
    canvas.scale(scale, scale)
    canvas.drawPath(source, paint)
    canvas.restoreToCount(save)
  }
}
