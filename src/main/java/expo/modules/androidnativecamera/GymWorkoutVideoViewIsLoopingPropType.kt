package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for argument of type kotlin.Boolean */
private object GymWorkoutVideoViewIsLoopingPropType : () -> KType {
  /**
   * The Boolean prop type is non-nullable, unlike the string props here.
   */
  override fun invoke(): KType = typeOf<kotlin.Boolean>()
}
