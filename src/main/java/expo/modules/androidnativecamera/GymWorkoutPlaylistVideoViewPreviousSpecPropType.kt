package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for argument of type kotlin.String */
private object GymWorkoutPlaylistVideoViewPreviousSpecPropType : () -> KType {
  /**
   * The string prop type is nullable, so null resolves without failing.
   */
  override fun invoke(): KType = typeOf<kotlin.String?>()
}
