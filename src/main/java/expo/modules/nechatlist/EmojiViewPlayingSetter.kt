/*
 * Copies the playing flag onto the emoji view as a plain property write and does nothing else.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code playing} prop setter.
 */
private object EmojiViewPlayingSetter : Function2<NativeEmojiView, Boolean, Unit> {
  override fun invoke(view: NativeEmojiView, value: Boolean) { view.playing = value }
}
