/*
 * Stores the uri string on the emoji view as given, without parsing or checking it.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code uri} prop setter.
 */
private object EmojiViewUriSetter : Function2<NativeEmojiView, String, Unit> {
  override fun invoke(view: NativeEmojiView, value: String) { view.uri = value }
}
