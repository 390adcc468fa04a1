package expo.modules.androidnativecamera

import android.view.View

// ktlint-disable max-line-length filename
/** Generic OnViewDestroys that casts View to expo.modules.androidnativecamera.GymWorkoutVideoView */
private class AndroidNativeCameraModuleDefinitionLambda20Lambda17InlinedOnViewDestroysGeneric1(
  private val body: ((expo.modules.androidnativecamera.GymWorkoutVideoView) -> Unit),
) : ((View) -> Unit) {
  /**
   * The cast throws ClassCastException if this handler receives any view other than
   * GymWorkoutVideoView.
   */
  override fun invoke(p1: View) {
    body.invoke(p1 as expo.modules.androidnativecamera.GymWorkoutVideoView)
  }
}
