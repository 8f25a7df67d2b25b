/*
 * Sets playbackEnabled on the list view and then calls refreshVisible, so the flag is in place
 * first.
 */
package expo.modules.nechatlist

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * {@code playbackEnabled} prop setter.
 */
internal object ChatListPlaybackEnabledSetter : Function2<NativeChatList, Boolean, Unit> {
  override fun invoke(view: NativeChatList, value: Boolean) { view.playbackEnabled = value; view.refreshVisible() }
}
