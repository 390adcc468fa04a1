package expo.modules.orizoolmandroid

/**
 * Suspends, so it is callable only from coroutines; forwards "hasAccount" with the payload JSON.
 */
public suspend fun OrizoOlmAndroidModule.hasAccountCoroutine(payloadJson: String) = run("hasAccount", payloadJson)
