package expo.modules.androidnativecamera

import android.view.View

// ktlint-disable max-line-length
/** Generic OnViewDestroys that casts View to expo.modules.androidnativecamera.GymWorkoutVideoView */
private class GymWorkoutVideoViewOnViewDestroys(
  private val body: ((GymWorkoutVideoView) -> Unit),
) : ((View) -> Unit) {
  /**
   * The cast throws ClassCastException if this handler receives any view other than
   * GymWorkoutVideoView.
   */
  override fun invoke(view: View) {
    body.invoke(view as GymWorkoutVideoView)
  }
}
