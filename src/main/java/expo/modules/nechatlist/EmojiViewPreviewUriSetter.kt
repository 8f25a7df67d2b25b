/*
 * Stores the preview URI string on the emoji view unchanged, without parsing or validating it.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code previewUri} prop setter.
 */
private object EmojiViewPreviewUriSetter : Function2<NativeEmojiView, String, Unit> {
  override fun invoke(view: NativeEmojiView, value: String) { view.previewUri = value }
}
