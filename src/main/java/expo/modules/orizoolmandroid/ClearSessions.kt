/*
 * Delegates to run with the operation name "clearSessions", forwarding the payload string
 * unchanged.
 */
package expo.modules.orizoolmandroid

suspend fun OrizoOlmAndroidModule.clearSessions(payloadJson: String): Any? =
  run("clearSessions", payloadJson)
