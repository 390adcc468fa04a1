package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length filename
/** Type resolver for argument of type kotlin.String */
private object AndroidNativeCameraModuleDefinitionLambda20Lambda18InlinedProp2 : () -> KType {
  /**
   * The string prop type is nullable, so null resolves without failing.
   */
  override fun invoke(): KType = typeOf<kotlin.String?>()
}
