/*
 * Reports String as the argument type for the identity call.
 */
package expo.modules.orizoolmandroid

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IdentityArgType : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
