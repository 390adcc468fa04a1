/*
 * Derives a recovery key from a password and salt through a native call, checking the input sizes
 * and the output length against the module's constants. Each failure becomes a CodedException with
 * its own code, and both input arrays are zeroed in the finally block, so the caller's arrays hold
 * zeros after derive returns or throws.
 */
package expo.modules.orizoolmandroid

import expo.modules.kotlin.exception.CodedException

internal class RecoveryPassphraseKeyDerivation(
  private val password: ByteArray,
  private val salt: ByteArray,
) {
  fun derive(): ByteArray {
    try {
      val valid =
        password.isNotEmpty() && password.size <= OrizoOlmAndroidModule.MAX_RECOVERY_PASSWORD_BYTES &&
          salt.size == OrizoOlmAndroidModule.RECOVERY_KDF_SALT_BYTES
      if (!valid) {
        throw CodedException("E_RECOVERY_KDF_INVALID_INPUT", "The recovery password KDF input is invalid", null)
      }
      val key =
        try {
          NativeOlmBridge.deriveRecoveryPassphraseKey(password, salt)
        } catch (e: UnsatisfiedLinkError) {
          throw CodedException(
            "E_RECOVERY_KDF_NATIVE_UNAVAILABLE",
            "The Android recovery password KDF is unavailable",
            null,
          )
        } catch (e: IllegalArgumentException) {
          throw CodedException("E_RECOVERY_KDF_INVALID_INPUT", "The recovery password KDF input is invalid", null)
        } catch (e: Exception) {
          throw CodedException("E_RECOVERY_KDF_FAILED", "The Android recovery password KDF failed", null)
        }
      // A key of the wrong length is zeroed before the throw so it does not stay in memory.
      if (key.size != OrizoOlmAndroidModule.RECOVERY_KDF_OUTPUT_BYTES) {
        key.fill(0)
        throw CodedException("E_RECOVERY_KDF_OUTPUT", "The Android recovery password KDF output is invalid", null)
      }
      return key
    } finally {
      // Inputs are wiped whether or not derivation succeeds.
      password.fill(0)
      salt.fill(0)
    }
  }
}
