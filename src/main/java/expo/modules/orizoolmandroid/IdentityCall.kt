/*
 * Passes the first argument, cast to String, to module.run under identity.
 */
package expo.modules.orizoolmandroid

internal class IdentityCall(private val module: OrizoOlmAndroidModule) {
  suspend operator fun invoke(args: Array<Any?>): Any? {
    val payloadJson = args[0] as String
    return module.run("identity", payloadJson)
  }
}
