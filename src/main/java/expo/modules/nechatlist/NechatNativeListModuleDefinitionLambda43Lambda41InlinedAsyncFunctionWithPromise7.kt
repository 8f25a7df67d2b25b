package expo.modules.nechatlist

/**
 * Supplies the KType for String, which typeOf builds at compile time.
 */
object NechatNativeListModuleDefinitionLambda43Lambda41InlinedAsyncFunctionWithPromise7 : () -> kotlin.reflect.KType {
  override fun invoke(): kotlin.reflect.KType {
    return kotlin.reflect.typeOf<kotlin.String>()
  }
}
