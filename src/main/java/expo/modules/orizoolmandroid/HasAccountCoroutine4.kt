package expo.modules.orizoolmandroid

/**
 * Suspends, so it is callable only from coroutines; forwards "hasAccount" with accountId.
 */
public suspend fun OrizoOlmAndroidModule.hasAccountCoroutine4(accountId: String) = run("hasAccount", accountId)
