package expo.modules.orizoolmandroid

/**
 * Passes the operation name "barrier" and the payload JSON straight to run.
 */
public suspend fun OrizoOlmAndroidModule.barrierCoroutine(payloadJson: String) = run("barrier", payloadJson)
