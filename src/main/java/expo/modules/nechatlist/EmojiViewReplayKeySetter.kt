/*
 * Stores the replay key string on the emoji view as given, with no further call.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code replayKey} prop setter.
 */
private object EmojiViewReplayKeySetter : Function2<NativeEmojiView, String, Unit> {
  override fun invoke(view: NativeEmojiView, value: String) { view.replayKey = value }
}
