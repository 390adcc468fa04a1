package expo.modules.orizoolmandroid

/**
 * Forwards "verify" and the session id to run, returning its result.
 */
public suspend fun OrizoOlmAndroidModule.verifyCoroutine28(sessionId: String) = run("verify", sessionId)
