/*
 * Assigns selectionActive on the list view, then calls refreshVisible, so that call runs with the
 * new flag.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code selectionActive} prop setter.
 */
internal object ChatListSelectionActiveSetter : Function2<NativeChatList, Boolean, Unit> {
  override fun invoke(view: NativeChatList, value: Boolean) { view.selectionActive = value; view.refreshVisible() }
}
