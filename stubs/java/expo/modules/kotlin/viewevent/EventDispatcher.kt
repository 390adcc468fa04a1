// Stand-in for Expo modules core's view events: `val onLoad by EventDispatcher<Bundle>()`, then
// `onLoad(bundle)` sends the event, named after the property, to the view's listener.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) = ViewEventCallback<T>(property.name, thisRef)
}

class ViewEventCallback<T>(private val name: String, private val view: ExpoView) {
  operator fun invoke(arg: T) {
    view.eventListener?.invoke(name, arg)
  }
}
