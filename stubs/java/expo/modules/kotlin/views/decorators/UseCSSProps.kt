// Stand-in for Expo modules core's UseCSSProps: adds the CSS props; here the background colour.
package expo.modules.kotlin.views.decorators

import android.view.View
import expo.modules.kotlin.views.ViewDefinitionBuilder

fun <T : View> ViewDefinitionBuilder<T>.UseCSSProps() {
  Prop("backgroundColor") { view: View, color: Int? -> view.setBackgroundColor(color ?: 0) }
}
