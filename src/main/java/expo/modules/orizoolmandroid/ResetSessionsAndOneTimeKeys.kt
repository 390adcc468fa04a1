/*
 * Invokes run with "resetSessionsAndOneTimeKeys" and the payload, returning its result unchanged.
 */
package expo.modules.orizoolmandroid

suspend fun OrizoOlmAndroidModule.resetSessionsAndOneTimeKeys(payloadJson: String): Any? =
  run("resetSessionsAndOneTimeKeys", payloadJson)
