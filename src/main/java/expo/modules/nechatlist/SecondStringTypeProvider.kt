package expo.modules.nechatlist

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type of the second String argument of an async function. */
private object SecondStringTypeProvider : Function0<KType> {
  /**
   * Returns the same String type as FirstStringTypeProvider.
   */
  override fun invoke() = typeOf<String>()
}
