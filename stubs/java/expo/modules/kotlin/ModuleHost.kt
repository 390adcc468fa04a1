// Stand-in for the part of Expo's JS bridge that drives modules: it makes a module with an
// AppContext, calls its functions by name, creates its views by name, sets their props, passes
// their events on, destroys them, and runs the module's activity contracts and OnDestroy.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.views.ExpoView
import expo.modules.kotlin.views.ViewDefinition
import java.util.IdentityHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class ModuleHost(val module: Module, val appContext: AppContext) {
  val definition = module.also { it.appContext = appContext }.definition()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
  private val views = IdentityHashMap<View, ViewDefinition>()

  /** Sync functions run at once; async ones run off the main thread, one at a time in call order, as Expo runs them. */
  fun call(name: String, vararg args: Any?): Deferred<Any?> {
    val function = requireNotNull(definition.functions[name]) { "${definition.name} has no function $name" }
    if (function.isAsync) return scope.async { function.body(arrayOf(*args)) }
    val result = CompletableDeferred<Any?>()
    runCatching { runBlocking { function.body(arrayOf(*args)) } }.fold(result::complete, result::completeExceptionally)
    return result
  }

  fun createView(name: String, context: Context, onEvent: (name: String, payload: Any?) -> Unit = { _, _ -> }): View {
    val viewDefinition = requireNotNull(definition.views[name]) { "${definition.name} has no view $name" }
    val constructor = viewDefinition.viewClass.java.getDeclaredConstructor(Context::class.java, AppContext::class.java)
    val view = constructor.apply { isAccessible = true }.newInstance(context, appContext)
    (view as? ExpoView)?.eventListener = { event, payload -> if (event in viewDefinition.events) onEvent(event, payload) }
    views[view] = viewDefinition
    return view
  }

  fun setProp(view: View, name: String, value: Any?) {
    val prop = requireNotNull(views[view]?.props?.get(name)) { "No prop $name on ${view.javaClass.simpleName}" }
    prop(view, value)
  }

  fun destroyView(view: View) {
    views.remove(view)?.onViewDestroys?.invoke(view)
  }

  fun registerActivityContracts() {
    definition.registerActivityContracts?.invoke(AppContextActivityResultCaller(appContext))
  }

  fun destroy() {
    definition.onDestroy?.invoke()
    scope.cancel()
  }
}
