package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * Clears the video note when the value is false.
 */
internal object ChatListVideoNoteClearer : Function2<NativeChatList, Boolean, Unit> {
  /**
   * Only false acts; true is ignored and clears nothing.
   */
  override fun invoke(view: NativeChatList, value: Boolean) { if (!value) view.clearVideoNote() }
}
