package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for argument of type kotlin.String */
private object GymWorkoutPlaylistVideoViewResizeModePropType : () -> KType {
  /**
   * The type is nullable, so passing null here resolves to null.
   */
  override fun invoke(): KType = typeOf<kotlin.String?>()
}
