// Stand-in for Expo modules core's Module and its ModuleDefinition DSL: a module declares its
// name, functions, views, activity contracts and destroy hook; ModuleHost runs them as JS would.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()

class FunctionDefinition(val isAsync: Boolean, val body: suspend (Array<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val views: Map<String, ViewDefinition>,
  val registerActivityContracts: (AppContextActivityResultCaller.() -> Unit)?,
  val onDestroy: (() -> Unit)?,
)

/** Converts a JS value (numbers arrive as Double) to the declared argument type. */
fun convertArgument(value: Any?, type: KType): Any? {
  if (value == null) {
    require(type.isMarkedNullable) { "Argument of type $type cannot be null" }
    return null
  }
  // Only Int, Long and Double are converted here. Expo's converters also build records, enums and
  // typed lists from JS values, and those types arrive here unconverted.
  return when (type.classifier) {
    Int::class -> (value as Number).toInt()
    Long::class -> (value as Number).toLong()
    Double::class -> (value as Number).toDouble()
    else -> value
  }
}

class AsyncFunctionBuilder(private val builder: ModuleDefinitionBuilder, private val name: String) {
  fun register(body: suspend (Array<Any?>) -> Any?) = builder.addFunction(name, true, body)
}

class ModuleDefinitionBuilder(val module: Module) {
  private var name = module.javaClass.simpleName
  private val functions = mutableMapOf<String, FunctionDefinition>()
  private val views = mutableMapOf<String, ViewDefinition>()
  private var registerActivityContracts: (AppContextActivityResultCaller.() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun addFunction(name: String, isAsync: Boolean, body: suspend (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(isAsync, body)
  }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> Function(
    name: String,
    noinline body: (P0, P1, P2, P3) -> R,
  ) = addFunction(name, false) { args ->
    body(
      convertArgument(args[0], typeOf<P0>()) as P0,
      convertArgument(args[1], typeOf<P1>()) as P1,
      convertArgument(args[2], typeOf<P2>()) as P2,
      convertArgument(args[3], typeOf<P3>()) as P3,
    )
  }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) = addFunction(name, true) { body() }

  inline fun <R, reified P0> AsyncFunction(name: String, noinline body: (P0) -> R) =
    addFunction(name, true) { args -> body(convertArgument(args[0], typeOf<P0>()) as P0) }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    val builder = ViewDefinitionBuilder(viewClass).apply(body)
    views[builder.name] = builder.build()
  }

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) {
    registerActivityContracts = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, functions.toMap(), views.toMap(), registerActivityContracts, onDestroy)
}
