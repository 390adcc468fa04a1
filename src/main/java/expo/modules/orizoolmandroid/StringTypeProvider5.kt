package expo.modules.orizoolmandroid

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Returns String's KType; typeOf keeps nullability, so this is never String?.
 */
public object StringTypeProvider5 : () -> KType {
  override operator fun invoke() = typeOf<String>()
}
