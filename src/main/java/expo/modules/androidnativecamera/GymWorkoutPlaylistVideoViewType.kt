package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for view of type expo.modules.androidnativecamera.GymWorkoutPlaylistVideoView */
private object GymWorkoutPlaylistVideoViewType : () -> KType {
  /**
   * Non-nullable. It must name the class the playlist OnViewDestroys wrapper casts to.
   */
  override fun invoke(): KType = typeOf<GymWorkoutPlaylistVideoView>()
}
