package expo.modules.orizoolmandroid

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Same as ByteArrayTypeProvider33: the primitive ByteArray type, non-nullable.
 */
public object ByteArrayTypeProvider34 : () -> KType {
  override operator fun invoke() = typeOf<ByteArray>()
}
