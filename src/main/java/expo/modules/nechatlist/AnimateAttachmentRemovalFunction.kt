package expo.modules.nechatlist

/** `removeAnimated(key, animated, callback, index)`; the callback settles the promise. */
class AnimateAttachmentRemovalFunction : (kotlin.Array<out kotlin.Any?>, expo.modules.kotlin.Promise) -> kotlin.Unit  {
  override fun invoke(args: kotlin.Array<out kotlin.Any?>, promise: expo.modules.kotlin.Promise): kotlin.Unit {
    val owner = args[0] as expo.modules.nechatlist.NativeChatList
    val key = args[1] as kotlin.String
    // The attachment index arrives before the flag, while removeAnimated takes it last.
    val index = (args[2] as kotlin.Number).toInt()
    val animated = args[3] as kotlin.Boolean
    // The promise settles only when the callback runs, and it resolves with null.
    owner.removeAnimated(key, animated, AttachmentRemovalPromiseResolver(promise), index)
  }
}
