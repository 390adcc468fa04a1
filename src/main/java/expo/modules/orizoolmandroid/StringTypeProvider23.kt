package expo.modules.orizoolmandroid

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Same result as StringTypeProvider3: the plain, non-nullable String KType.
 */
public object StringTypeProvider23 : () -> KType {
  override operator fun invoke() = typeOf<String>()
}
