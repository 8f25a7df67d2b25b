/*
 * Assigns pinVideoNotes on the list view directly; unlike several sibling setters, it does not
 * call refreshVisible.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code pinVideoNotes} prop setter.
 */
internal object ChatListPinVideoNotesSetter : Function2<NativeChatList, Boolean, Unit> {
  override fun invoke(view: NativeChatList, value: Boolean) { view.pinVideoNotes = value }
}
