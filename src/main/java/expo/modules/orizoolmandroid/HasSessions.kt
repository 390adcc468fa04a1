/*
 * Calls run with "hasSessions" and the given payload, passing back its untyped result.
 */
package expo.modules.orizoolmandroid

suspend fun OrizoOlmAndroidModule.hasSessions(payloadJson: String): Any? =
  run("hasSessions", payloadJson)
