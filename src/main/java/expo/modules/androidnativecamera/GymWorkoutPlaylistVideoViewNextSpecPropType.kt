package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for argument of type kotlin.String */
private object GymWorkoutPlaylistVideoViewNextSpecPropType : () -> KType {
  /**
   * Nullable like the other string props, so null values are accepted.
   */
  override fun invoke(): KType = typeOf<kotlin.String?>()
}
