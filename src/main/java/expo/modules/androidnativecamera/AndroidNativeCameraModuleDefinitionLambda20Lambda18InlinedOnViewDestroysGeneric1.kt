package expo.modules.androidnativecamera

import android.view.View

// ktlint-disable max-line-length filename
/** Generic OnViewDestroys that casts View to expo.modules.androidnativecamera.GymWorkoutPlaylistVideoView */
private class AndroidNativeCameraModuleDefinitionLambda20Lambda18InlinedOnViewDestroysGeneric1(
  private val body: ((expo.modules.androidnativecamera.GymWorkoutPlaylistVideoView) -> Unit),
) : ((View) -> Unit) {
  /**
   * Unchecked cast: a view of any other class throws ClassCastException before the body runs.
   */
  override fun invoke(p1: View) {
    body.invoke(p1 as expo.modules.androidnativecamera.GymWorkoutPlaylistVideoView)
  }
}
