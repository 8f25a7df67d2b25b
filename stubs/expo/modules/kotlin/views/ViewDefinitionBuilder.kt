// Stand-in for expo-modules-core's view definition DSL (an npm package that no Maven registry
// serves): a view's name, props, events and functions, kept for the AppContext to run. A view
// function gets the view first, then the arguments, then (if declared) the call's promise.
package expo.modules.kotlin.views

import android.view.View
import expo.modules.kotlin.modules.FunctionEntry
import expo.modules.kotlin.modules.argument
import expo.modules.kotlin.modules.takesPromise
import kotlin.reflect.KClass

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(val type: KClass<T>) {
  var name = ""
  val events = ArrayList<String>()
  val props = HashMap<String, (View, Any?) -> Unit>()
  val functions = HashMap<String, FunctionEntry>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  inline fun <reified V> Prop(name: String, crossinline body: (T, V) -> Unit) {
    props[name] = { view, value -> body(view as T, argument(listOf(value), 0, null)) }
  }

  inline fun <reified P0, reified R> AsyncFunction(name: String, crossinline body: (T, P0) -> R) {
    functions[name] = FunctionEntry(true, takesPromise<P0>()) { a, p -> body(a[0] as T, argument(a, 1, p)) }
  }

  inline fun <reified P0, reified P1, reified R> AsyncFunction(name: String, crossinline body: (T, P0, P1) -> R) {
    functions[name] = FunctionEntry(true, takesPromise<P1>()) { a, p -> body(a[0] as T, argument(a, 1, p), argument(a, 2, p)) }
  }

  inline fun <reified P0, reified P1, reified P2, reified R> AsyncFunction(name: String, crossinline body: (T, P0, P1, P2) -> R) {
    functions[name] = FunctionEntry(true, takesPromise<P2>()) { a, p ->
      body(a[0] as T, argument(a, 1, p), argument(a, 2, p), argument(a, 3, p))
    }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified R> AsyncFunction(name: String, crossinline body: (T, P0, P1, P2, P3) -> R) {
    functions[name] = FunctionEntry(true, takesPromise<P3>()) { a, p ->
      body(a[0] as T, argument(a, 1, p), argument(a, 2, p), argument(a, 3, p), argument(a, 4, p))
    }
  }
}
