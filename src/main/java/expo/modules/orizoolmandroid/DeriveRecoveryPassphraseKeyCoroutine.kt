/*
 * Suspending wrapper that passes the passphrase and salt unchanged to deriveRecoveryPassphraseKey.
 */
package expo.modules.orizoolmandroid

public suspend fun OrizoOlmAndroidModule.deriveRecoveryPassphraseKeyCoroutine(passphrase: ByteArray, salt: ByteArray) = deriveRecoveryPassphraseKey(passphrase, salt)
