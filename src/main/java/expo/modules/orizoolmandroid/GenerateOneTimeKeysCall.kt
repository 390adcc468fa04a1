/*
 * Passes the first argument, cast to String, to module.run under generateOneTimeKeys.
 */
package expo.modules.orizoolmandroid

internal class GenerateOneTimeKeysCall(private val module: OrizoOlmAndroidModule) {
  suspend operator fun invoke(args: Array<Any?>): Any? {
    val payloadJson = args[0] as String
    return module.run("generateOneTimeKeys", payloadJson)
  }
}
