/*
 * Returns the KType of a String-keyed Map whose values may be null.
 */
package expo.modules.nechatlist

object ModelPropType : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType {
    return kotlin.reflect.typeOf<kotlin.collections.Map<kotlin.String, kotlin.Any?>>()
  }
}
