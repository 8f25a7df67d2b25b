package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code primePausedFrame} prop setter.
 */
private object EmojiViewPrimePausedFrameSetter : Function2<NativeEmojiView, Boolean, Unit> {
  /**
   * A property write, like playing and playOnce.
   */
  override fun invoke(view: NativeEmojiView, value: Boolean) { view.primePausedFrame = value }
}
