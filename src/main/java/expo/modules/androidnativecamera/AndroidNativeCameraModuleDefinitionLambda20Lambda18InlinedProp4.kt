package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length filename
/** Type resolver for argument of type kotlin.String */
private object AndroidNativeCameraModuleDefinitionLambda20Lambda18InlinedProp4 : () -> KType {
  /**
   * The type is nullable, so passing null here resolves to null.
   */
  override fun invoke(): KType = typeOf<kotlin.String?>()
}
