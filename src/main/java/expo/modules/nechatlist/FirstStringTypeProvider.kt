package expo.modules.nechatlist

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type of the first String argument of an async function. */
private object FirstStringTypeProvider : Function0<KType> {
  /**
   * Both type providers return String; the name only marks the argument slot.
   */
  override fun invoke() = typeOf<String>()
}
