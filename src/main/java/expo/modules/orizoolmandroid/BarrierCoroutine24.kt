package expo.modules.orizoolmandroid

/**
 * Passes the operation name "barrier" and the session id straight to run.
 */
public suspend fun OrizoOlmAndroidModule.barrierCoroutine24(sessionId: String) = run("barrier", sessionId)
