package expo.modules.orizoolmandroid

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the argument type of the "resetSessionsAndOneTimeKeys" call.
object ResetSessionsAndOneTimeKeysArgType : Function0<KType> {
  /**
   * Kept as String because resetSessionsAndOneTimeKeys receives its payload as JSON text.
   */
  override fun invoke(): KType = typeOf<String>()
}
