/*
 * Converts the prop map into a JSONObject and passes it to the preview view's present method.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2
import org.json.JSONObject

object ChatPreviewPresenter : Function2<NativeChatPreview, Map<String, Any>, Unit> {
  override fun invoke(view: NativeChatPreview, value: Map<String, Any>) = view.present(JSONObject(value))
}
