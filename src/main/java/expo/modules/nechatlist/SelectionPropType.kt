/*
 * Supplies the KType of a List of non-nullable String elements.
 */
package expo.modules.nechatlist

object SelectionPropType : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType {
    return kotlin.reflect.typeOf<kotlin.collections.List<kotlin.String>>()
  }
}
