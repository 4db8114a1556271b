// Stand-in for the Expo modules runtime (expo-modules-core): runs a module's definition block and keeps what it declares, so the host can call its functions by name.
package expo.modules.kotlin.modules

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name: String? = null
  val constants = linkedMapOf<String, Any?>()
  val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constant(name: String, body: () -> Any?) {
    constants[name] = body()
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) {
    // Runs at once and returns directly, where Expo settles a promise; only the first argument is
    // read.
    functions[name] = { args -> body(args[0] as P0) }
  }

  /** Calls a declared function with its arguments; what its body throws reaches the caller. */
  fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())
}
