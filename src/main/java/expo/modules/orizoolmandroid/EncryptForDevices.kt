/*
 * Routes the payload string through run as "encryptForDevices" and returns its result.
 */
package expo.modules.orizoolmandroid

suspend fun OrizoOlmAndroidModule.encryptForDevices(payloadJson: String): Any? =
  run("encryptForDevices", payloadJson)
