package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length filename
/** Type resolver for view of type expo.modules.androidnativecamera.GymWorkoutControlsView */
private object AndroidNativeCameraModuleDefinitionLambda20InlinedView3 : () -> KType {
  /**
   * Non-nullable, like the other view resolvers and unlike the argument ones.
   */
  override fun invoke(): KType = typeOf<GymWorkoutControlsView>()
}
