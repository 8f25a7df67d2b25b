/*
 * Forwards each expanded-video request to the chat list, which reuses its player for the same key
 * and uri.
 */
package expo.modules.nechatlist

class ExpandedVideoReference(private val chatList: NativeChatList) : (String, String, Map<String, String>) -> InlineVideo {
  override operator fun invoke(key: String, uri: String, headers: Map<String, String>): InlineVideo = chatList.expandedVideo(key, uri, headers)
}
