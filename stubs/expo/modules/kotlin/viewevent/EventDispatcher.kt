// Stand-in for expo-modules-core's view events (an npm package that no Maven registry serves): a
// view declares `val onX by EventDispatcher()` and calls `onX(body)`; the event goes to the
// view's AppContext under the property's name, which the view's definition must declare.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class ViewEventCallback(private val view: ExpoView, private val name: String) {
  operator fun invoke(body: Map<String, Any?>) = view.appContext.dispatch(view, name, body)
}

class ViewEventDelegate {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) = ViewEventCallback(thisRef, property.name)
}

@Suppress("FunctionName", "UnusedReceiverParameter")
fun ExpoView.EventDispatcher() = ViewEventDelegate()
