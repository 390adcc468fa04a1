/*
 * Reports String as the argument type for one-time-key generation.
 */
package expo.modules.orizoolmandroid

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object GenerateOneTimeKeysArgType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
