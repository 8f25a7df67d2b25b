/*
 * Narrows the inset to a Float and clamps negatives to zero before refreshVisible runs: -12.5
 * becomes 0f, while 8.0 stays 8f.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code stickyBottomInset} prop setter.
 */
internal object ChatListStickyBottomInsetSetter : Function2<NativeChatList, Double, Unit> {
  override fun invoke(view: NativeChatList, value: Double) {
    view.stickyBottomInset = value.toFloat().coerceAtLeast(0f)
    view.refreshVisible()
  }
}
