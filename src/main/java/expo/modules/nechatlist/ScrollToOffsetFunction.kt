/*
 * Reads the view, offset and animated flag from args by position, then calls seekOffset.
 */
package expo.modules.nechatlist

class ScrollToOffsetFunction : (kotlin.Array<out kotlin.Any?>) -> kotlin.Unit  {
  override fun invoke(args: kotlin.Array<out kotlin.Any?>): kotlin.Unit {
    val owner = args[0] as expo.modules.nechatlist.NativeChatList
    // Any Number subtype is accepted and widened to Double.
    val offset = (args[1] as kotlin.Number).toDouble()
    val animated = args[2] as kotlin.Boolean
    owner.seekOffset(offset, animated)
  }
}
