/*
 * Returns the reflected KType of NativeChatList, the view class in this package.
 */
package expo.modules.nechatlist

object AnimateAttachmentRemovalViewType : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType {
    return kotlin.reflect.typeOf<expo.modules.nechatlist.NativeChatList>()
  }
}
