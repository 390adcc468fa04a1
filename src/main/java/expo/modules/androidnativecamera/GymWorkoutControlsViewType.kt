package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for view of type expo.modules.androidnativecamera.GymWorkoutControlsView */
private object GymWorkoutControlsViewType : () -> KType {
  /**
   * Non-nullable, like the other view resolvers and unlike the argument ones.
   */
  override fun invoke(): KType = typeOf<GymWorkoutControlsView>()
}
