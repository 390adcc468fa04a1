package expo.modules.orizoolmandroid

/**
 * Forwards "sign" and the payload JSON to run, returning its result.
 */
public suspend fun OrizoOlmAndroidModule.signCoroutine(payloadJson: String) = run("sign", payloadJson)
