/*
 * Reads four bridge arguments in order, namely the view, index, offset and animated flag, and
 * hands them to seekIndex.
 */
package expo.modules.nechatlist

class ScrollToIndexFunction : (kotlin.Array<out kotlin.Any?>) -> kotlin.Unit  {
  override fun invoke(args: kotlin.Array<out kotlin.Any?>): kotlin.Unit {
    val owner = args[0] as expo.modules.nechatlist.NativeChatList
    // toInt truncates toward zero, so 2.7 seeks to index 2.
    val index = (args[1] as kotlin.Number).toInt()
    // The offset is widened to Double from any boxed number.
    val offset = (args[2] as kotlin.Number).toDouble()
    val animated = args[3] as kotlin.Boolean
    owner.seekIndex(index, offset, animated)
  }
}
