// Stand-in for the Expo modules runtime (expo-modules-core): the app context that the host hands each module.
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  val eventListener: (name: String, body: Map<String, Any?>?) -> Unit
)
