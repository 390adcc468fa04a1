package expo.modules.orizoolmandroid

/**
 * Forwards "diagnostics" with the session id; the return type comes from run.
 */
public suspend fun OrizoOlmAndroidModule.diagnosticsCoroutine30(sessionId: String) = run("diagnostics", sessionId)
