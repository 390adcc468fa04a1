package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for argument of type kotlin.Double */
private object GymWorkoutVideoViewRatePropType : () -> KType {
  /**
   * Nullable, so null is accepted as this numeric prop's value.
   */
  override fun invoke(): KType = typeOf<kotlin.Double?>()
}
