// Stand-in for Expo's module runtime, which loads this module in the app and relays JavaScript
// calls and events: only what this module's files call, plus the way in that the host uses.
package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** What the host gives a module: the Android context, and where the module's events go. */
class AppContext(val reactContext: Context?, val eventEmitter: (String, Map<String, Any?>) -> Unit)

abstract class Module {
  lateinit var appContext: AppContext

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.eventEmitter(name, body)

  abstract fun definition(): ModuleDefinitionData
}

/** A function that JavaScript calls by name; a trailing Promise parameter is the host's to give. */
class AsyncFunctionComponent(val argTypes: List<KType>, private val body: (List<Any?>) -> Any?) {
  private val takesPromise = argTypes.lastOrNull()?.classifier == Promise::class

  /** Calls the body with args; a function without a Promise resolves with what its body returns. */
  fun call(args: List<Any?>, promise: Promise) {
    try {
      if (takesPromise) body(args + promise) else promise.resolve(body(args).takeUnless { it == Unit })
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION_CALL", e.toString(), e)
    }
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, AsyncFunctionComponent>
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  var name = ""
  val events = mutableListOf<String>()
  val functions = linkedMapOf<String, AsyncFunctionComponent>()

  fun Name(name: String) { this.name = name }

  fun Events(vararg names: String) { events += names }

  fun add(name: String, types: List<KType>, body: (List<Any?>) -> Any?) {
    functions[name] = AsyncFunctionComponent(types, body)
  }

  inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) = add(name, listOf()) { body() }

  /**
   * Arguments are cast here, not converted, so an Int given for a Long parameter rejects with
   * ERR_FUNCTION_CALL. Expo's runtime converts JavaScript numbers to the declared type instead.
   */
  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4) -> R
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
  }
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(it.name, it.events, it.functions) }
