package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length filename
/** Type resolver for view of type expo.modules.androidnativecamera.GymWorkoutVideoView */
private object AndroidNativeCameraModuleDefinitionLambda20InlinedView1 : () -> KType {
  /**
   * Unlike the argument resolvers, this view type is resolved as non-nullable.
   */
  override fun invoke(): KType = typeOf<GymWorkoutVideoView>()
}
