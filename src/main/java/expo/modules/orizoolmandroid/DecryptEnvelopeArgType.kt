package expo.modules.orizoolmandroid

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the argument type of the "decryptEnvelope" call.
object DecryptEnvelopeArgType : Function0<KType> {
  /**
   * Must match the String parameter of decryptEnvelope.
   */
  override fun invoke(): KType = typeOf<String>()
}
