package expo.modules.orizoolmandroid

/**
 * Forwards "diagnostics" with the payload JSON; the return type comes from run.
 */
public suspend fun OrizoOlmAndroidModule.diagnosticsCoroutine(payloadJson: String) = run("diagnostics", payloadJson)
