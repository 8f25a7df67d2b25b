/*
 * Stores the hidden key on the list view, then calls refreshVisible and confirmMenuVisibility with
 * the same value.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code hiddenKey} prop setter.
 */
internal object ChatListHiddenKeySetter : Function2<NativeChatList, String, Unit> {
  override fun invoke(view: NativeChatList, value: String) {
    view.hiddenKey = value
    view.refreshVisible()
    view.confirmMenuVisibility(value)
  }
}
