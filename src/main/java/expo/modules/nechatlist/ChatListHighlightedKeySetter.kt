/*
 * Assigns highlightedKey on the list view, then calls refreshVisible, so the key is already set
 * when that call runs.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code highlightedKey} prop setter.
 */
internal object ChatListHighlightedKeySetter : Function2<NativeChatList, String, Unit> {
  override fun invoke(view: NativeChatList, value: String) { view.highlightedKey = value; view.refreshVisible() }
}
