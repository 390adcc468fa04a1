package expo.modules.orizoolmandroid

/**
 * Forwards "sign" and the session id to run, returning its result.
 */
public suspend fun OrizoOlmAndroidModule.signCoroutine26(sessionId: String) = run("sign", sessionId)
