/*
 * Holds a decrypted state key with its opaque state; clear zeroes both arrays.
 */
package expo.modules.orizoolmandroid

class NativeOlmStoredState(
    val stateKey: ByteArray,
    val opaqueState: ByteArray,
) {
    fun clear() {
        stateKey.fill(0)
        opaqueState.fill(0)
    }
}
