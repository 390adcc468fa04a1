package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for view of type expo.modules.androidnativecamera.GymWorkoutVideoView */
private object GymWorkoutVideoViewType : () -> KType {
  /**
   * Unlike the argument resolvers, this view type is resolved as non-nullable.
   */
  override fun invoke(): KType = typeOf<GymWorkoutVideoView>()
}
