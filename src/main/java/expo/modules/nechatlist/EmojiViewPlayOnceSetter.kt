/*
 * Writes the playOnce flag straight onto the emoji view; no other view call follows it.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code playOnce} prop setter.
 */
private object EmojiViewPlayOnceSetter : Function2<NativeEmojiView, Boolean, Unit> {
  override fun invoke(view: NativeEmojiView, value: Boolean) { view.playOnce = value }
}
