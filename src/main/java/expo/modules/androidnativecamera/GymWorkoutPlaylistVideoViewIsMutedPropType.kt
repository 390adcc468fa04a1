package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for argument of type kotlin.Boolean */
private object GymWorkoutPlaylistVideoViewIsMutedPropType : () -> KType {
  /**
   * Non-nullable Boolean, so this prop needs a true or false value.
   */
  override fun invoke(): KType = typeOf<kotlin.Boolean>()
}
