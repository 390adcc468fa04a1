/*
 * Outcome returned by all three contracts: Success with a URI and optional metadata, Cancelled, or
 * Error with a message.
 */
package expo.modules.androidnativecamera.contracts

sealed class NativeCameraResult {
  data class Success(
    val uri: String,
    val durationMs: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnailUri: String? = null
  ) : NativeCameraResult()

  object Cancelled : NativeCameraResult()

  data class Error(val message: String) : NativeCameraResult()
}
