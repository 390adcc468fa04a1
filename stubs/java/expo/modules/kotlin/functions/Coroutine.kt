// Stand-in for Expo modules core's `AsyncFunction("name") Coroutine { ... }`: a suspending body.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.convertArgument
import kotlin.reflect.typeOf

infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) = register { body() }

/**
 * Too few arguments fail here with an index error from args, where Expo throws a coded error that
 * states the expected argument count.
 */
inline infix fun <R, reified P0> AsyncFunctionBuilder.Coroutine(noinline body: suspend (P0) -> R) =
  register { args -> body(convertArgument(args[0], typeOf<P0>()) as P0) }

inline infix fun <R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(noinline body: suspend (P0, P1) -> R) =
  register { args -> body(convertArgument(args[0], typeOf<P0>()) as P0, convertArgument(args[1], typeOf<P1>()) as P1) }

inline infix fun <R, reified P0, reified P1, reified P2> AsyncFunctionBuilder.Coroutine(
  noinline body: suspend (P0, P1, P2) -> R,
) = register { args ->
  body(
    convertArgument(args[0], typeOf<P0>()) as P0,
    convertArgument(args[1], typeOf<P1>()) as P1,
    convertArgument(args[2], typeOf<P2>()) as P2,
  )
}
