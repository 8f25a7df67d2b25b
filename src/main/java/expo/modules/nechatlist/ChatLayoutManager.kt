/*
 * A vertical linear layout manager that refuses vertical scrolling while the chat list has
 * scrolling disabled.
 */
package expo.modules.nechatlist

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

class ChatLayoutManager(context: Context, private val chatList: NativeChatList) : LinearLayoutManager(context) {
  override fun canScrollVertically(): Boolean = chatList.scrollingEnabled && super.canScrollVertically()
}
