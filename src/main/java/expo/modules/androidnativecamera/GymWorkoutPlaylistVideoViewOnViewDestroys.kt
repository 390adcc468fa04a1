package expo.modules.androidnativecamera

import android.view.View

// ktlint-disable max-line-length
/** Generic OnViewDestroys that casts View to expo.modules.androidnativecamera.GymWorkoutPlaylistVideoView */
private class GymWorkoutPlaylistVideoViewOnViewDestroys(
  private val body: ((GymWorkoutPlaylistVideoView) -> Unit),
) : ((View) -> Unit) {
  /**
   * Unchecked cast: a view of any other class throws ClassCastException before the body runs.
   */
  override fun invoke(view: View) {
    body.invoke(view as GymWorkoutPlaylistVideoView)
  }
}
