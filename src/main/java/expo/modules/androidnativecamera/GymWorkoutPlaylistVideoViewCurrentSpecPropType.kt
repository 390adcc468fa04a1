package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for argument of type kotlin.String */
private object GymWorkoutPlaylistVideoViewCurrentSpecPropType : () -> KType {
  /**
   * Nullable, so null is an accepted value for this string prop.
   */
  override fun invoke(): KType = typeOf<kotlin.String?>()
}
