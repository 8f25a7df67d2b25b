/*
 * Converts the incoming prop map into a JSONObject and assigns it as the list's model, with no
 * refresh call afterwards.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2
import org.json.JSONObject

/**
 * {@code model} prop setter.
 */
internal object ChatListModelSetter : Function2<NativeChatList, Map<String, Any?>, Unit> {
  override fun invoke(view: NativeChatList, value: Map<String, Any?>) { view.model = JSONObject(value) }
}
