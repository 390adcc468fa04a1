/*
 * Registers the AndroidChatViewport Expo module, which exposes ChatViewportAnchorView as a native
 * view named ChatViewportAnchorView with CSS props enabled.
 */
package expo.modules.androidchatviewport

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class AndroidChatViewportModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("AndroidChatViewport")

    View(ChatViewportAnchorView::class) {
      UseCSSProps()
      Name("ChatViewportAnchorView")
    }
  }
}
