/*
 * Gives the Kotlin reflection type for Double on every call made.
 */
package expo.modules.nechatlist

object ScrollToOffsetOffsetType : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType {
    return kotlin.reflect.typeOf<kotlin.Double>()
  }
}
