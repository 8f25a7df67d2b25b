// Stand-in for expo-modules-core's module definition DSL (an npm package that no Maven registry
// serves), with the parts the modules here use: what a definition declares is kept for the
// AppContext to run. Function arguments come as JavaScript gives them (numbers as Double, objects
// as maps, arrays as lists) and are turned into the declared number types; a Promise parameter
// in last place gets the call's promise, which the function then settles itself.
package expo.modules.kotlin.modules

import android.app.Activity
import android.view.View
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

class FunctionEntry(val async: Boolean, val takesPromise: Boolean, val call: (List<Any?>, Promise?) -> Any?)

@PublishedApi
internal inline fun <reified T> takesPromise() = typeOf<T>().classifier == Promise::class

/**
 * Only the four number types are converted here, and any other declared type gets the value
 * exactly as JavaScript gave it (a map, a list, a string and so on), so a mismatch fails with a
 * cast exception, whereas expo-modules-core converts arguments into declared types such as records
 * and enums.
 */
@PublishedApi
internal inline fun <reified T> argument(args: List<Any?>, index: Int, promise: Promise?): T {
  if (takesPromise<T>()) return promise as T
  val value = args[index]
  return when (typeOf<T>().classifier) {
    Int::class -> (value as Number).toInt()
    Long::class -> (value as Number).toLong()
    Float::class -> (value as Number).toFloat()
    Double::class -> (value as Number).toDouble()
    else -> value
  } as T
}

open class ModuleDefinitionData {
  var name = ""
  val events = ArrayList<String>()
  val constants = LinkedHashMap<String, () -> Any?>()
  val functions = HashMap<String, FunctionEntry>()
  val views = ArrayList<ViewDefinitionBuilder<*>>()
  val onCreate = ArrayList<() -> Unit>()
  val onDestroy = ArrayList<() -> Unit>()
  val onForeground = ArrayList<() -> Unit>()
  val onBackground = ArrayList<() -> Unit>()
  val onActivityResult = ArrayList<(Activity, OnActivityResultPayload) -> Unit>()
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder : ModuleDefinitionData() {
  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun Constant(name: String, body: () -> Any?) {
    constants[name] = body
  }

  fun Constants(vararg pairs: Pair<String, Any?>) {
    for ((name, value) in pairs) constants[name] = { value }
  }

  fun OnCreate(body: () -> Unit) {
    onCreate.add(body)
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy.add(body)
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onForeground.add(body)
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onBackground.add(body)
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult.add(body)
  }

  // Not generic, so that a lambda without parameters picks this form.
  fun Function(name: String, body: () -> Any?) {
    functions[name] = FunctionEntry(false, false) { _, _ -> body() }
  }

  inline fun <reified P0, reified R> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionEntry(false, false) { a, p -> body(argument(a, 0, p)) }
  }

  inline fun <reified P0, reified P1, reified R> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionEntry(false, false) { a, p -> body(argument(a, 0, p), argument(a, 1, p)) }
  }

  inline fun <reified P0, reified P1, reified P2, reified R> Function(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = FunctionEntry(false, false) { a, p -> body(argument(a, 0, p), argument(a, 1, p), argument(a, 2, p)) }
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = FunctionEntry(true, false) { _, _ -> body() }
  }

  inline fun <reified P0, reified R> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionEntry(true, takesPromise<P0>()) { a, p -> body(argument(a, 0, p)) }
  }

  inline fun <reified P0, reified P1, reified R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionEntry(true, takesPromise<P1>()) { a, p -> body(argument(a, 0, p), argument(a, 1, p)) }
  }

  inline fun <reified P0, reified P1, reified P2, reified R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = FunctionEntry(true, takesPromise<P2>()) { a, p -> body(argument(a, 0, p), argument(a, 1, p), argument(a, 2, p)) }
  }

  fun <T : View> View(type: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    views.add(ViewDefinitionBuilder(type).apply(body))
  }
}

@Suppress("FunctionName", "UnusedReceiverParameter")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block)
