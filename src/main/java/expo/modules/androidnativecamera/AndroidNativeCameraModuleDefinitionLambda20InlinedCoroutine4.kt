package expo.modules.androidnativecamera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

// ktlint-disable max-line-length filename
/** Type resolver for argument of type kotlin.Double */
private object AndroidNativeCameraModuleDefinitionLambda20InlinedCoroutine4 : () -> KType {
  /**
   * Nullable like the other Double argument, so a null value still resolves.
   */
  override fun invoke(): KType = typeOf<kotlin.Double?>()
}
