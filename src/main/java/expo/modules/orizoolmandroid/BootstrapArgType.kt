package expo.modules.orizoolmandroid

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the argument type of the "bootstrap" call.
object BootstrapArgType : Function0<KType> {
  /**
   * Must stay String to match the payloadJson parameter of bootstrap.
   */
  override fun invoke(): KType = typeOf<String>()
}
