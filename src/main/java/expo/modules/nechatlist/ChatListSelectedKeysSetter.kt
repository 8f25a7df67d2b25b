/*
 * Turns the key list into a set, so ["a", "a", "b"] becomes {"a", "b"}, then calls refreshVisible.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code selectedKeys} prop setter.
 */
internal object ChatListSelectedKeysSetter : Function2<NativeChatList, List<String>, Unit> {
  override fun invoke(view: NativeChatList, value: List<String>) { view.selectedKeys = value.toSet(); view.refreshVisible() }
}
