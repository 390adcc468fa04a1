package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length
/** Type resolver for argument of type kotlin.Double */
private object ProcessExerciseVideoEndSecArgType : () -> KType {
  /**
   * Nullable like the other Double argument, so a null value still resolves.
   */
  override fun invoke(): KType = typeOf<kotlin.Double?>()
}
