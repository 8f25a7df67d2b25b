/*
 * Smoothly scrolls a chat row into view, then eases it to the requested position. When the scroll
 * stops, the list's settleFocus makes the last correction and reports the focus.
 */
package expo.modules.nechatlist

import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class FocusScroller(
  context: Context,
  private val chatList: NativeChatList,
  private val command: Int,
  private val focusKey: String,
  private val position: Double,
) : LinearSmoothScroller(context) {
  override fun onStop() {
    super.onStop()
    chatList.settleFocus(command, focusKey, position, 0)
  }
  /**
   * However far the scroll, each step lasts at most 420 ms.
   */
  override fun calculateTimeForScrolling(dx: Int): Int = minOf(420, super.calculateTimeForScrolling(dx))
  override fun onTargetFound(targetView: View, state: RecyclerView.State, action: RecyclerView.SmoothScroller.Action) {
    // Pixels from where the row is to where focusTop places it; zero means it already rests there.
    val target = targetView.top - chatList.focusTop(targetView.height, position)
    if (target != 0) action.update(0, target, 280, DecelerateInterpolator())
  }
}
