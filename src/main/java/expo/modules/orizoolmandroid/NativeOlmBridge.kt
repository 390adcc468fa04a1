/*
 * Loads the native library on first use of the companion and exposes two static native entry
 * points, while the private constructor blocks instances.
 */
package expo.modules.orizoolmandroid

import kotlin.jvm.JvmStatic

class NativeOlmBridge private constructor() {
  companion object {
    init {
      System.loadLibrary("orizo_olm_android")
    }

    @JvmStatic
    external fun invoke(operation: String, payload: String, opaqueState: ByteArray?, stateKey: ByteArray?): ByteArray

    @JvmStatic
    external fun deriveRecoveryPassphraseKey(password: ByteArray, salt: ByteArray): ByteArray
  }
}
