/*
 * Gives the reflected KType for Boolean each time it is invoked.
 */
package expo.modules.nechatlist

object AnimateAttachmentRemovalAnimatedType : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType {
    return kotlin.reflect.typeOf<kotlin.Boolean>()
  }
}
