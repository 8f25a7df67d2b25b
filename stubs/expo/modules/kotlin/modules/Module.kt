// Stand-in for expo-modules-core's Module (an npm package that no Maven registry serves): a native
// module whose definition the AppContext runs, and which sends events to JavaScript through it.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.events.add(AppContext.Event(this, name, body))
  }
}
