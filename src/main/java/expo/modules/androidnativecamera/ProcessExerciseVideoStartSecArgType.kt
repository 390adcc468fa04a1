package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for argument of type kotlin.Double */
private object ProcessExerciseVideoStartSecArgType : () -> KType {
  /**
   * The type is nullable, so null is an accepted value for this argument.
   */
  override fun invoke(): KType = typeOf<kotlin.Double?>()
}
