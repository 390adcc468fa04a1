package expo.modules.orizoolmandroid

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the argument type of the "hasSessions" call.
object HasSessionsArgType : Function0<KType> {
  /**
   * Kept as String because hasSessions receives its payload as JSON text.
   */
  override fun invoke(): KType = typeOf<String>()
}
