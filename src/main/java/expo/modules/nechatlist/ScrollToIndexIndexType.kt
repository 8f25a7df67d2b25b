/*
 * Returns the KType of Int, built by typeOf when invoked.
 */
package expo.modules.nechatlist

object ScrollToIndexIndexType : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType {
    return kotlin.reflect.typeOf<kotlin.Int>()
  }
}
