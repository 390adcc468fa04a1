package expo.modules.orizoolmandroid

/**
 * Forwards "removeAccount" and the payload JSON to run; it must be called from a coroutine.
 */
public suspend fun OrizoOlmAndroidModule.removeAccountCoroutine(payloadJson: String) = run("removeAccount", payloadJson)
