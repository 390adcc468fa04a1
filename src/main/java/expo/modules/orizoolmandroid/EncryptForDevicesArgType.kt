package expo.modules.orizoolmandroid

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

// Supplies the argument type of the "encryptForDevices" call.
object EncryptForDevicesArgType : Function0<KType> {
  /**
   * String, matching the JSON text encryptForDevices forwards without parsing.
   */
  override fun invoke(): KType = typeOf<String>()
}
