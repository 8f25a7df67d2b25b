/*
 * Assigns scrollingEnabled on the list view as given, with no refreshVisible call afterwards.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code scrollingEnabled} prop setter.
 */
internal object ChatListScrollingEnabledSetter : Function2<NativeChatList, Boolean, Unit> {
  override fun invoke(view: NativeChatList, value: Boolean) { view.scrollingEnabled = value }
}
