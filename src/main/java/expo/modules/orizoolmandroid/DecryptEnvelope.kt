/*
 * Hands the payload string to run, tagged "decryptEnvelope", and returns its result as is.
 */
package expo.modules.orizoolmandroid

suspend fun OrizoOlmAndroidModule.decryptEnvelope(payloadJson: String): Any? =
  run("decryptEnvelope", payloadJson)
