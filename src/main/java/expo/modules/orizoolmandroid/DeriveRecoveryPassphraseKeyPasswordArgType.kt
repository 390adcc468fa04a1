/*
 * A callable object whose invoke returns the non-nullable ByteArray KType.
 */
package expo.modules.orizoolmandroid

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object DeriveRecoveryPassphraseKeyPasswordArgType : () -> KType {
  override operator fun invoke() = typeOf<ByteArray>()
}
