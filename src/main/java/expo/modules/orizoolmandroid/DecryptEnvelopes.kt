/*
 * Sends the payload to run under "decryptEnvelopes", returning the untyped result directly.
 */
package expo.modules.orizoolmandroid

suspend fun OrizoOlmAndroidModule.decryptEnvelopes(payloadJson: String): Any? =
  run("decryptEnvelopes", payloadJson)
