/*
 * Passes the payload string to run under the name "bootstrap" and returns whatever run yields.
 */
package expo.modules.orizoolmandroid

suspend fun OrizoOlmAndroidModule.bootstrap(payloadJson: String): Any? =
  run("bootstrap", payloadJson)
