package expo.modules.orizoolmandroid

/**
 * Forwards "removeAccount" and the account id to run; it must be called from a coroutine.
 */
public suspend fun OrizoOlmAndroidModule.removeAccountCoroutine32(accountId: String) = run("removeAccount", accountId)
