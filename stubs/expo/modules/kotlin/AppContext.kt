// Stand-in for expo-modules-core's AppContext (an npm package that no Maven registry serves): the
// host that the modules run in, bound to one activity. It runs each module's definition and its
// lifecycle hooks (OnCreate when the module is registered; foreground, background and OnDestroy as
// the activity resumes, pauses and is destroyed), calls functions by name with JavaScript's
// arguments, creates a module's views, sets their props, calls their functions, and collects the
// events that modules and views send.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.FunctionEntry
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.views.ViewDefinitionBuilder

class AppContext(activity: Activity) {
  var currentActivity: Activity? = activity
    private set

  // React Native's context wraps the application, not the activity.
  val reactContext: Context?
    get() = currentActivity?.applicationContext

  val events = ArrayList<Event>()
  private val definitions = LinkedHashMap<String, ModuleDefinitionData>()

  init {
    (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_RESUME -> definitions.values.forEach { it.onForeground.forEach { hook -> hook() } }
        Lifecycle.Event.ON_PAUSE -> definitions.values.forEach { it.onBackground.forEach { hook -> hook() } }
        Lifecycle.Event.ON_DESTROY -> {
          definitions.values.forEach { it.onDestroy.forEach { hook -> hook() } }
          currentActivity = null
        }
        else -> {}
      }
    })
  }

  class Event(val sender: Any, val name: String, val body: Map<String, Any?>?)

  /** A call's promise, settled once by the function or by the host. */
  class HostPromise : Promise {
    var settled = false
      private set
    var value: Any? = null
      private set
    var code: String? = null
      private set
    var message: String? = null
      private set

    override fun resolve(value: Any?) {
      check(!settled) { "Promise already settled" }
      settled = true
      this.value = value
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      check(!settled) { "Promise already settled" }
      settled = true
      this.code = code
      this.message = message
    }
  }

  fun register(module: Module): ModuleDefinitionData {
    module.appContext = this
    val definition = module.definition()
    definitions[definition.name] = definition
    definition.onCreate.forEach { it() }
    return definition
  }

  fun constants(module: String): Map<String, Any?> =
    definition(module).constants.mapValues { it.value() }

  /** A Function's result, or an AsyncFunction's promise. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val entry = requireNotNull(definition(module).functions[function]) { "No function $module.$function" }
    return if (entry.async) run(entry, args.toList()) else entry.call(args.toList(), null)
  }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val activity = currentActivity ?: return
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    definitions.values.forEach { it.onActivityResult.forEach { hook -> hook(activity, payload) } }
  }

  fun createView(module: String, name: String): View {
    val type = definition(module).views.first { it.name == name }.type
    return type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(currentActivity, this)
  }

  fun setProp(view: View, name: String, value: Any?) {
    val prop = requireNotNull(viewDefinition(view).props[name]) { "No prop $name" }
    prop(view, value)
  }

  fun callView(view: View, function: String, vararg args: Any?): HostPromise {
    val entry = requireNotNull(viewDefinition(view).functions[function]) { "No view function $function" }
    return run(entry, listOf(view) + args)
  }

  internal fun dispatch(view: View, name: String, body: Map<String, Any?>) {
    require(name in viewDefinition(view).events) { "Event $name is not declared" }
    events.add(Event(view, name, body))
  }

  private fun definition(module: String) = requireNotNull(definitions[module]) { "No module $module" }

  private fun viewDefinition(view: View): ViewDefinitionBuilder<*> =
    definitions.values.flatMap { it.views }.first { it.type.java == view.javaClass }

  // Thrown errors reject the promise; a function that takes the promise settles it itself.
  private fun run(entry: FunctionEntry, args: List<Any?>): HostPromise {
    val promise = HostPromise()
    try {
      val result = entry.call(args, promise)
      if (!entry.takesPromise) promise.resolve(result)
    } catch (error: Exception) {
      if (!promise.settled) promise.reject("ERR_FUNCTION_CALL", error.message, error)
    }
    return promise
  }
}
