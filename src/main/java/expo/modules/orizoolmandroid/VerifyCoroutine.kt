package expo.modules.orizoolmandroid

/**
 * Forwards "verify" and the payload JSON to run, returning its result.
 */
public suspend fun OrizoOlmAndroidModule.verifyCoroutine(payloadJson: String) = run("verify", payloadJson)
