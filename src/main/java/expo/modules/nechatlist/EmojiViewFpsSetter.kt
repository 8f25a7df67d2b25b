/*
 * Writes the fps value straight onto the emoji view, with no range check or clamping.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code fps} prop setter.
 */
private object EmojiViewFpsSetter : Function2<NativeEmojiView, Int, Unit> {
  override fun invoke(view: NativeEmojiView, value: Int) { view.fps = value }
}
