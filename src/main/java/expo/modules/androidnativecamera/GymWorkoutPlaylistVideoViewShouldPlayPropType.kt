package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for argument of type kotlin.Boolean */
private object GymWorkoutPlaylistVideoViewShouldPlayPropType : () -> KType {
  /**
   * Non-nullable, so a null value cannot resolve to this Boolean prop.
   */
  override fun invoke(): KType = typeOf<kotlin.Boolean>()
}
