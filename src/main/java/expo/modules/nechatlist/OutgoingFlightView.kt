/*
 * Animates a just-sent message bubble from its source rectangle to a destination that is asked for
 * again on every frame. fly drives a 280 ms ValueAnimator that stores progress and lays the view
 * out at the interpolated bounds, and onDraw reads the same progress to blend the corner shape,
 * the colours, the text scroll and the fading status row. When drawContent is given, it is scaled
 * into the bubble in place of the built-in text drawing. cancelFlight removes the listeners before
 * cancelling, so done is not called.
 */
package expo.modules.nechatlist

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.roundToInt

class OutgoingFlightView(
  context: Context,
  private val message: MessageLayout,
  private val source: RectF,
  private val sourceScroll: Float,
  private val drawContent: ((Canvas) -> Unit)? = null,
) : View(context) {
  private val density = resources.displayMetrics.density
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private var destination = RectF(source)
  private var progress = 0f
  private var animator: ValueAnimator? = null

  /**
   * Linear interpolation by the current progress; for example, mix(18, 4) at progress 0.5 is 11.
   */
  private fun mix(a: Float, b: Float) = a + (b - a) * progress
  private fun blend(a: Int, b: Int): Int = Color.argb(
    mix(Color.alpha(a).toFloat(), Color.alpha(b).toFloat()).toInt(),
    mix(Color.red(a).toFloat(), Color.red(b).toFloat()).toInt(),
    mix(Color.green(a).toFloat(), Color.green(b).toFloat()).toInt(),
    mix(Color.blue(a).toFloat(), Color.blue(b).toFloat()).toInt(),
  )

  fun fly(target: () -> RectF?, done: () -> Unit) {
    animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 280
      interpolator = DecelerateInterpolator(1.5f)
      addUpdateListener {
        progress = it.animatedValue as Float
        // A null target keeps the last destination, which starts as a copy of source.
        target()?.let { value -> destination = value }
        val x = mix(source.left, destination.left)
        val y = mix(source.top, destination.top)
        val w = mix(source.width(), destination.width())
        val h = mix(source.height(), destination.height())
        layout(x.roundToInt(), y.roundToInt(), (x + w).roundToInt(), (y + h).roundToInt())
        invalidate()
      }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) = done()
      })
      start()
    }
  }

  /**
   * Cancelling fires onAnimationEnd, so the listeners are removed first to keep done from running.
   */
  fun cancelFlight() {
    animator?.removeAllListeners()
    animator?.cancel()
    animator = null
  }

  override fun onDraw(canvas: Canvas) {
    canvas.save()
    // After this scale, every measurement below is in dp.
    canvas.scale(density, density)
    val w = width / density
    val h = height / density
    val clip = Path().apply {
      // Radii run top-left, top-right, bottom-right, bottom-left, so only the bottom-right tail
      // corner narrows from 18 to 4.
      val tail = floatArrayOf(18f, 18f, 18f, 18f, mix(18f, 4f), mix(18f, 4f), 18f, 18f)
      addRoundRect(RectF(0f, 0f, w, h), tail, Path.Direction.CW)
    }
    canvas.clipPath(clip)
    if (drawContent != null) {
      // The bubble's pixel size is scaled onto the current dp size, so the content shrinks or
      // grows with the flight.
      canvas.scale(w / (message.bubble.width() * density), h / (message.bubble.height() * density))
      drawContent.invoke(canvas)
      canvas.restore()
      return
    }
    val palette = message.palette
    // The background starts as the card colour at 56% opacity and blends toward the button colour.
    val card = palette.card.alphaColor(0.56f)
    paint.color = blend(card, palette.button)
    if (palette.gradient) {
      paint.shader = LinearGradient(
        0f,
        0f,
        w,
        h,
        intArrayOf(blend(card, palette.accent), blend(card, palette.button)),
        null,
        Shader.TileMode.CLAMP,
      )
    }
    // Transparent messages skip the fill but are still clipped.
    if (!message.transparent) canvas.drawPath(clip, paint)
    paint.shader = null

    // The status row grows from 0 to 23 dp, cutting off the body text above it.
    val statusHeight = 23 * progress
    val textColor = blend(palette.text, palette.buttonText)
    val body =
      textLayout(
        message.data.optString("text"),
        maxOf(1f, w - 16),
        16f,
        color = textColor,
        formats = message.data.objects("textFormats"),
      )
    canvas.save()
    canvas.clipRect(0f, 0f, w, h - statusHeight)
    // The text starts offset by sourceScroll and settles at 0 when progress reaches 1.
    canvas.translate(8f, 8f - sourceScroll * (1f - progress))
    body.draw(canvas)
    canvas.restore()

    // The status fades in over the last 40% of the flight; for example, progress 0.8 gives 0.5.
    val statusAlpha = ((progress - 0.6f) / 0.4f).coerceIn(0f, 1f)
    if (statusAlpha > 0f) {
      val time =
        textLayout(
          message.data.optString("time"),
          maxOf(1f, w - 34),
          11f,
          color = palette.buttonText.alphaColor(statusAlpha * 0.65f),
        )
      canvas.save()
      // The time ends 31 dp from the right edge, leaving room for the clock icon centred at w-16.
      canvas.translate(w - 31 - time.getLineWidth(0), h - 19)
      time.draw(canvas)
      canvas.restore()
      paint.color = palette.buttonText.alphaColor(statusAlpha * 0.65f)
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = 1.2f
      // A 5 dp circle with two short hands draws a clock icon.
      canvas.drawCircle(w - 16, h - 13f, 5f, paint)
      canvas.drawLine(w - 16, h - 16f, w - 16, h - 13f, paint)
      canvas.drawLine(w - 16, h - 13f, w - 14, h - 12f, paint)
      paint.style = Paint.Style.FILL
    }
    canvas.restore()
  }
}

/**
 * Shorthand for the two-argument alphaColor with this colour.
 */
private fun Int.alphaColor(opacity: Float) = alphaColor(this, opacity)
