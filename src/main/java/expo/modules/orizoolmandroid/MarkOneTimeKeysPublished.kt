/*
 * Forwards the payload to run under "markOneTimeKeysPublished" and returns its result.
 */
package expo.modules.orizoolmandroid

suspend fun OrizoOlmAndroidModule.markOneTimeKeysPublished(payloadJson: String): Any? =
  run("markOneTimeKeysPublished", payloadJson)
