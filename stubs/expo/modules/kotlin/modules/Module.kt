// Stand-in for the Expo modules runtime (expo-modules-core): the base class of a module; the host hands it its app context.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    appContext.eventListener(name, body)
  }
}
