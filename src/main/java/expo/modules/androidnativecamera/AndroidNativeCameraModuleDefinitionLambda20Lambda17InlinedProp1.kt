package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length filename
/** Type resolver for argument of type kotlin.String */
private object AndroidNativeCameraModuleDefinitionLambda20Lambda17InlinedProp1 : () -> KType {
  /**
   * Nullable, so null is an accepted value for this string prop.
   */
  override fun invoke(): KType = typeOf<kotlin.String?>()
}
