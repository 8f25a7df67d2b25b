package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * Passes the value to {@code fadeSource}.
 */
internal object ChatListFadeSourceSetter : Function2<NativeChatList, String, Unit> {
  /**
   * Calls fadeSource with the value instead of storing it as a property.
   */
  override fun invoke(view: NativeChatList, value: String) { view.fadeSource(value) }
}
