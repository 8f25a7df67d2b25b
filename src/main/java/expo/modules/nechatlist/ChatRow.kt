/*
 * Pairs a string key with a MessageLayout in one data class value.
 */
package expo.modules.nechatlist

data class ChatRow(
  val key: String,
  val layout: MessageLayout,
)
