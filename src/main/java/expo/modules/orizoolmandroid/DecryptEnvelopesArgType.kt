package expo.modules.orizoolmandroid

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the argument type of the "decryptEnvelopes" call.
object DecryptEnvelopesArgType : Function0<KType> {
  /**
   * Kept as String because decryptEnvelopes receives its payload as JSON text.
   */
  override fun invoke(): KType = typeOf<String>()
}
