package expo.modules.nechatlist

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provides the KType for `Map<String, Any?>`.
 */
object NechatMapTypeProvider : Function0<KType> {
  override fun invoke(): KType {
    // typeOf keeps the String and nullable Any? arguments that Map::class would erase.
    @OptIn(ExperimentalStdlibApi::class)
    return typeOf<Map<String, Any?>>()
  }
}
