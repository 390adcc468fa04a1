package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length filename
/** Type resolver for argument of type kotlin.String */
private object AndroidNativeCameraModuleDefinitionLambda20Lambda18InlinedProp3 : () -> KType {
  /**
   * Nullable like the other string props, so null values are accepted.
   */
  override fun invoke(): KType = typeOf<kotlin.String?>()
}
