// Stand-in for Expo modules core's ExpoView and view definitions. The host sets eventListener to
// receive the view's events.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.convertArgument
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout = false
  /**
   * Expo's own ExpoView has no such field; there, events sent through an EventDispatcher go to
   * JavaScript, not to a listener set on the view.
   */
  var eventListener: ((name: String, payload: Any?) -> Unit)? = null
}

class ViewDefinition(
  val viewClass: KClass<out View>,
  val events: List<String>,
  val props: Map<String, (View, Any?) -> Unit>,
  val onViewDestroys: ((View) -> Unit)?,
)

class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  var name: String = viewClass.java.simpleName
  @PublishedApi internal val props = mutableMapOf<String, (View, Any?) -> Unit>()
  private val events = mutableListOf<String>()
  private var onViewDestroys: ((View) -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  inline fun <reified V : View, reified P> Prop(name: String, noinline body: (V, P) -> Unit) {
    props[name] = { view, value -> body(view as V, convertArgument(value, typeOf<P>()) as P) }
  }

  inline fun <reified V : View> OnViewDestroys(noinline body: (V) -> Unit) {
    setOnViewDestroys { body(it as V) }
  }

  fun setOnViewDestroys(body: (View) -> Unit) {
    onViewDestroys = body
  }

  fun build() = ViewDefinition(viewClass, events.toList(), props.toMap(), onViewDestroys)
}
