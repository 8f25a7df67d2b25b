/*
 * Stores the emojiTint string on the emoji view as given; this setter does no colour parsing.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code emojiTint} prop setter.
 */
private object EmojiViewTintSetter : Function2<NativeEmojiView, String, Unit> {
  override fun invoke(view: NativeEmojiView, value: String) { view.emojiTint = value }
}
