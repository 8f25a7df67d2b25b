/*
 * Returns the reflected KType for String each time it is called.
 */
package expo.modules.nechatlist

object AnimateRemovalKeyType : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType {
    return kotlin.reflect.typeOf<kotlin.String>()
  }
}
