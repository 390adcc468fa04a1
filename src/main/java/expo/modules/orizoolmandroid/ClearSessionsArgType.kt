package expo.modules.orizoolmandroid

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the argument type of the "clearSessions" call.
object ClearSessionsArgType : Function0<KType> {
  /**
   * Kept as String because clearSessions receives its payload as JSON text.
   */
  override fun invoke(): KType = typeOf<String>()
}
