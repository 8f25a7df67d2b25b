/*
 * Runs at most two Lottie reaction effects at once as overlays on a host view, and holds one
 * further effect in reserve. Each Entry drives its own frames through postOnAnimation, reading its
 * anchor rectangle on every frame. When an Entry ends, it reports back through finished, which
 * starts the held effect. The pool keeps no lock, so enqueue and the frame callbacks are expected
 * on one thread.
 */
package expo.modules.nechatlist

import android.graphics.RectF
import android.os.SystemClock
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import kotlin.math.min
import kotlin.math.sin

object ReactionEffectPool {
  /**
   * Holds a factory rather than an Entry, so no view is built until a slot frees; a newer request
   * overwrites an older one.
   */
  private var pending: (() -> Entry?)? = null

  private val active = mutableListOf<Entry>()

  fun enqueue(
    key: String,
    make: () -> Entry?,
  ) {
    // A key already running is ignored, but a key that is only waiting can still be replaced.
    if (active.any { it.key == key }) return
    if (active.size < 2) {
      make()?.apply {
        this.key = key
        active.add(this)
        start()
      }
      return
    }
    // Only the latest waiting effect is kept; the oldest running one is sped up to free a slot.
    pending = {
      make()?.apply {
        this.key = key
      }
    }
    // Speeding the oldest effect up shortens how long the waiting one stays queued.
    active.firstOrNull()?.speed = 2.5f
  }

  private fun finished(entry: Entry) {
    active.remove(entry)
    val next = pending
    pending = null
    // After the removal at most one effect is active, so the re-enqueue starts it at once, unless
    // its key is already running.
    next
      ?.invoke()
      ?.let { created -> enqueue(created.key) { created } }
  }

  /**
   * Plays one composition, faded in and out, or, with zoom, scaled from sourceSize up and back
   * while the source is hidden.
   */
  class Entry(
    private val host: ViewGroup,
    composition: LottieComposition,
    mine: Boolean,
    private val zoom: Boolean = false,
    private val sourceSize: Float = 24f * host.resources.displayMetrics.density,
    private val sourceVisibility: ((Boolean) -> Unit)? = null,
    private val anchor: () -> RectF?,
  ) : Runnable {
    var key = ""
    private val view =
      LottieAnimationView(host.context).apply {
        setComposition(composition)
        repeatCount = 0
        isClickable = false
        // Effects that are not zoomed and not mine are mirrored horizontally.
        scaleX = if (zoom || mine) 1f else -1f
      }
    /**
     * The lower bound keeps the progress division from dividing by zero.
     */
    private val duration = composition.duration.coerceAtLeast(1f)
    private var elapsed = 0f
    private var last = SystemClock.uptimeMillis()
    private var ended = false
    var speed = 1f

    fun start() {
      host.overlay.add(view)
      view.alpha = 0f
      view.animate().alpha(1f).setDuration(100).start()
      host.postOnAnimation(this)
    }

    override fun run() {
      // Guards against a frame that was already posted before finish ran.
      if (ended) return
      val rect =
        anchor() ?: run {
          finish()
          return
        }
      if (!host.isAttachedToWindow) {
        finish()
        return
      }
      view.layout(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
      if (zoom) sourceVisibility?.invoke(false)
      if (zoom && sourceVisibility != null) {
        view.animate().cancel()
        view.alpha = 1f
      }
      val now = SystemClock.uptimeMillis()
      // Gaps are clamped to 100 ms, so a stall of 400 ms at speed 2.5 advances only 250 ms.
      elapsed += (now - last).coerceIn(0, 100) * speed
      last = now
      val progress = elapsed / duration
      view.progress = progress.coerceIn(0f, 1f)
      if (zoom) {
        val e = elapsed
        // A 24 dp source under a 96 dp rect starts at a scale of 0.25.
        val start = sourceSize / rect.width()
        // Grow with overshoot, settle, wobble, then shrink back to the source size.
        val scale =
          when {
            // Cubic ease-out: at e = 120 the eased value is 1 - 0.5³ = 0.875, so the scale is 0.25
            // + 0.79 × 0.875 ≈ 0.94.
            e < 240f -> (1f - (1f - e / 240).let { it * it * it }).let { start + (1.04f - start) * it }
            e < 400f -> 1.04f - 0.04f * ((e - 240) / 160).let { it * it * (3 - 2 * it) }
            e < 520f -> 1f + 0.025f * sin(((e - 400) / 120 * Math.PI).toFloat())
            else ->
              1f - (1f - start) * ((e - 520) / 240)
                .coerceIn(0f, 1f)
                .let { it * it * (3 - 2 * it) }
          }
        val margin = 8f * host.resources.displayMetrics.density
        // Caps the scale so the scaled rect plus margins fits inside the host.
        val fittedScale =
          min(
            scale,
            min(
              ((host.width - margin * 2f) / rect.width()).coerceAtLeast(0.01f),
              ((host.height - margin * 2f) / rect.height()).coerceAtLeast(0.01f),
            ),
          )
        val halfW = rect.width() * fittedScale / 2f + margin
        val halfH = rect.height() * fittedScale / 2f + margin
        // Clamps the center so the scaled view stays within the margin; maxOf keeps the range
        // valid when the host is too small.
        val x = rect.centerX().coerceIn(halfW, maxOf(halfW, host.width - halfW))
        val y = rect.centerY().coerceIn(halfH, maxOf(halfH, host.height - halfH))
        view.translationX = x - rect.centerX()
        view.translationY = y - rect.centerY()
        view.scaleX = fittedScale
        view.scaleY = fittedScale
        // 760 ms is the end of the final 240 ms shrink, which starts at 520.
        if (e >= 760f) {
          finish()
          return
        }
      } else if (elapsed >= duration) {
        finish()
        return
      }
      host.postOnAnimation(this)
    }

    private fun finish() {
      if (ended) return
      ended = true
      if (zoom) sourceVisibility?.invoke(true)
      host.removeCallbacks(this)
      view.animate().cancel()
      // A zoomed effect with a visible source is removed at once, since the source is already
      // shown again.
      if (zoom && sourceVisibility != null) {
        host.overlay.remove(view)
        finished(this)
        return
      }
      view
        .animate()
        .alpha(0f)
        .setDuration(120)
        .withEndAction {
          host.overlay.remove(view)
          finished(this)
        }.start()
    }
  }
}
