package expo.modules.orizoolmandroid

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Same as DeriveRecoveryPassphraseKeyPasswordArgType: the primitive ByteArray type, non-nullable.
 */
public object DeriveRecoveryPassphraseKeySaltArgType : () -> KType {
  override operator fun invoke() = typeOf<ByteArray>()
}
