package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code primePausedFrame} prop setter.
 */
private object EmojiViewPrimePausedFrameSetter : Function2<NativeEmojiView, Boolean, Unit> {
  /**
   * Goes through a method, unlike playing and playOnce, which are field writes.
   */
  override fun invoke(view: NativeEmojiView, value: Boolean) { view.setPrimePausedFrame(value) }
}
