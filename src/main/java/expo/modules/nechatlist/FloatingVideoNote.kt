/*
 * Hosts an InlineVideo inside a circular overlay that the user can drag around its parent. Every
 * touch is intercepted here and the child never receives one. A tap fades in the shade with its
 * close mark, and a second tap while the shade is visible calls onReturn. A drag moves the note
 * inside the system-bar insets plus an 8dp margin, and on release settle animates it to a side
 * edge. arrive and leave animate the note in from a source rectangle and out to a target or fade,
 * and once returning is set every touch and tap is ignored.
 */
package expo.modules.nechatlist

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.RectF
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

class FloatingVideoNote(context: Context, val video: InlineVideo) : FrameLayout(context) {
  /**
   * Called at most once from the tap path, because returning is set just before it and every later
   * tap or touch returns early.
   */
  var onReturn: (() -> Unit)? = null
  private val density = resources.displayMetrics.density
  /**
   * The shade's alpha also acts as state: above 0.5 the next tap closes the note instead of
   * revealing the close mark.
   */
  private val shade = TextView(context).apply {
    text = "×"
    textSize = 42f
    setTextColor(Color.WHITE)
    gravity = Gravity.CENTER
    setBackgroundColor(0x88000000.toInt())
    alpha = 0f
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
  }
  /**
   * Raw screen coordinates are used because the view itself moves during a drag, so view-relative
   * coordinates would feed the movement back into the delta.
   */
  private var downX = 0f
  private var downY = 0f
  /**
   * Position of the note at touch-down; the drag position is always this start plus the raw delta.
   */
  private var startX = 0f
  private var startY = 0f
  private var moved = false
  /**
   * Never cleared once set, so the note stops reacting to input after it starts returning or
   * leaving.
   */
  private var returning = false
  private var velocity: VelocityTracker? = null

  init {
    setBackgroundColor(Color.BLACK)
    outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(v: View, o: Outline) {
        o.setOval(0, 0, v.width, v.height)
      }
    }
    // Together with the oval outline this clips the video and shade to a circle or ellipse
    // matching the view bounds.
    clipToOutline = true
    (video.parent as? ViewGroup)?.removeView(video)
    addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(shade, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    isClickable = true
    contentDescription = "Плавающий видео-кружок. Показать кнопку закрытия"
    setOnClickListener {
      if (returning) return@setOnClickListener
      if (shade.alpha > 0.5f) {
        returning = true
        onReturn?.invoke()
      } else {
        shade.animate().alpha(1f).setDuration(200).start()
        contentDescription = "Закрыть плавающий кружок"
      }
    }
  }

  /**
   * Returning true for every event routes all gestures to onTouchEvent, so the video child never
   * gets them.
   */
  override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true

  override fun onTouchEvent(e: MotionEvent): Boolean {
    if (returning) return true
    // A fresh tracker per gesture, with the previous one recycled, so fling velocity only reflects
    // the current touch sequence.
    if (e.actionMasked == MotionEvent.ACTION_DOWN) {
      velocity?.recycle()
      velocity = VelocityTracker.obtain()
    }
    velocity?.addMovement(e)
    when (e.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Stops a running settle or arrive animation so that startX/startY capture where the note
        // actually is now.
        animate().cancel()
        downX = e.rawX; downY = e.rawY; startX = x; startY = y; moved = false
      }
      MotionEvent.ACTION_MOVE -> {
        val dx = e.rawX - downX; val dy = e.rawY - downY
        // The slop is a Manhattan distance of 8dp and latches for the gesture; at density 2, dx 10
        // and dy 7 give 17 > 16, so a drag starts.
        if (abs(dx) + abs(dy) > 8 * density) moved = true
        if (moved) {
          val parent = parent as? View ?: return true
          shade.animate().alpha(0f).setDuration(150).start()
          val insets = ViewCompat.getRootWindowInsets(parent)?.getInsets(WindowInsetsCompat.Type.systemBars())
          val left = (insets?.left ?: 0) + 8 * density
          val top = (insets?.top ?: 0) + 8 * density
          // max keeps the upper bound at least equal to the lower, since coerceIn throws when the
          // minimum exceeds the maximum, for example when the parent is narrower than the note
          // plus both margins.
          x = (startX + dx).coerceIn(left, max(left, parent.width - width - (insets?.right ?: 0) - 8 * density))
          y = (startY + dy).coerceIn(top, max(top, parent.height - height - (insets?.bottom ?: 0) - 8 * density))
        }
      }
      MotionEvent.ACTION_UP -> {
        // An unmoved press counts as a tap and goes through performClick, which runs the click
        // listener above.
        if (!moved) performClick() else {
          // Units of 1000 give velocities in pixels per second, which settle multiplies by 0.18 to
          // project the fling.
          velocity?.computeCurrentVelocity(1000)
          settle(velocity?.xVelocity ?: 0f, velocity?.yVelocity ?: 0f)
        }
        velocity?.recycle(); velocity = null
      }
      MotionEvent.ACTION_CANCEL -> {
        // A cancelled gesture still snaps to an edge but without fling momentum.
        settle(0f, 0f); velocity?.recycle(); velocity = null
      }
    }
    return true
  }

  // Snaps to the nearer side edge, taking the fling velocity into account.
  private fun settle(vx: Float, vy: Float) {
    val parent = parent as? View ?: return
    val insets = ViewCompat.getRootWindowInsets(parent)?.getInsets(WindowInsetsCompat.Type.systemBars())
    val left = (insets?.left ?: 0) + 8 * density
    val right = max(left, parent.width - width - (insets?.right ?: 0) - 8 * density)
    val top = (insets?.top ?: 0) + 8 * density
    val bottom = max(top, parent.height - height - (insets?.bottom ?: 0) - 8 * density)
    // The projected center picks the side: parent width 1000, note width 200 at x 500 gives center
    // 600; vx −1500 moves it to 330, below 500, so it snaps left.
    val targetX = if (x + width / 2 + vx * 0.18f < parent.width / 2) left else right
    // Vertical position keeps the projected fling distance but is clamped between the inset-aware
    // top and bottom bounds.
    animate().x(targetX).y((y + vy * 0.18f).coerceIn(top, bottom))
      .setDuration(550).setInterpolator(DecelerateInterpolator(1.8f)).start()
  }

  /**
   * Sets the final size and position, then uses translation and scale to make the note appear at
   * from, and animates those back to identity. Pivot and scale use the to rectangle because the
   * new layout params take effect only on the next layout pass.
   */
  fun arrive(from: RectF, to: RectF) {
    layoutParams = LayoutParams(to.width().roundToInt(), to.height().roundToInt())
    x = to.left; y = to.top
    pivotX = to.width() / 2; pivotY = to.height() / 2
    // With a centered pivot, shifting by the difference of centers and scaling by the size ratio
    // places the note exactly over from.
    translationX += from.centerX() - to.centerX()
    translationY += from.centerY() - to.centerY()
    scaleX = from.width() / to.width(); scaleY = from.height() / to.height()
    animate().x(to.left).y(to.top).scaleX(1f).scaleY(1f)
      .setDuration(320).setInterpolator(DecelerateInterpolator()).start()
  }

  fun leave(to: RectF?, done: () -> Unit) {
    // Set first so touches and taps are ignored during the exit animation.
    returning = true
    shade.animate().alpha(0f).setDuration(200).start()
    val animation = animate().setDuration(280).setInterpolator(DecelerateInterpolator())
    if (to != null) {
      // Moves the note's center onto the target's center and scales it to the target's size; a
      // 200px note going to a 100px rectangle ends at scale 0.5.
      animation.x(to.centerX() - width / 2).y(to.centerY() - height / 2)
        .scaleX(to.width() / width).scaleY(to.height() / height)
    } else {
      animation.alpha(0f).scaleX(0.8f).scaleY(0.8f)
    }
    // The note removes itself before done runs, so done sees it already detached.
    animation.withEndAction { (parent as? ViewGroup)?.removeView(this); done() }.start()
  }
}
