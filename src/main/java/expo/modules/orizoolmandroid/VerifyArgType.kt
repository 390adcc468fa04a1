/*
 * A callable object whose invoke returns the non-nullable String KType.
 */
package expo.modules.orizoolmandroid

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object VerifyArgType : () -> KType {
  override operator fun invoke() = typeOf<String>()
}
