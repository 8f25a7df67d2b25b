package expo.modules.nechatlist

/** `removeAnimated(key, animated, callback)`; the callback settles the promise. */
class AnimateRemovalFunction : (kotlin.Array<out kotlin.Any?>, expo.modules.kotlin.Promise) -> kotlin.Unit  {
  override fun invoke(args: kotlin.Array<out kotlin.Any?>, promise: expo.modules.kotlin.Promise): kotlin.Unit {
    val owner = args[0] as expo.modules.nechatlist.NativeChatList
    val key = args[1] as kotlin.String
    val animated = args[2] as kotlin.Boolean
    // No attachment index: the whole row goes. The promise stays pending until the callback runs.
    owner.removeAnimated(key, animated, RemovalPromiseResolver(promise))
  }
}
