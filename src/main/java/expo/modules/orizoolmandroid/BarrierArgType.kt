package expo.modules.orizoolmandroid

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Same result as HasAccountArgType: the plain, non-nullable String KType.
 */
public object BarrierArgType : () -> KType {
  override operator fun invoke() = typeOf<String>()
}
