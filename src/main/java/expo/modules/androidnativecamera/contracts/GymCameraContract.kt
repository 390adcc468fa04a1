/*
 * Launches GymCameraActivity with a maximum duration and turns its result into a
 * NativeCameraResult. parseResult checks the result code first, then reads the URI and optional
 * metadata from intent extras. The extra keys must match the ones the activity writes.
 */
package expo.modules.androidnativecamera.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.androidnativecamera.GymCameraActivity
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

class GymCameraContract : AppContextActivityResultContract<GymCameraContractOptions, NativeCameraResult> {
  override fun createIntent(
    context: Context,
    input: GymCameraContractOptions
  ): Intent = Intent(context, GymCameraActivity::class.java).putExtra(
    "extra_max_duration_seconds",
    input.maxDurationSeconds
  )

  override fun parseResult(
    input: GymCameraContractOptions,
    resultCode: Int,
    intent: Intent?
  ): NativeCameraResult = when (resultCode) {
    Activity.RESULT_OK -> {
      val uri = intent?.getStringExtra("extra_result_uri")
      // On RESULT_OK, a missing intent or a blank URI is still reported as an Error rather than a
      // Success.
      if (intent == null || uri.isNullOrBlank()) {
        NativeCameraResult.Error("The camera did not return a usable video file")
      } else {
        // Zero, negative or absent values become null; for example, an extra_width of 0 gives
        // width = null.
        val duration = intent.getLongExtra("extra_duration_ms", 0L).takeIf { it > 0L }
        val width = intent.getIntExtra("extra_width", 0).takeIf { it > 0 }
        val height = intent.getIntExtra("extra_height", 0).takeIf { it > 0 }

        NativeCameraResult.Success(
          uri = uri,
          durationMs = duration,
          width = width,
          height = height
        )
      }
    }
    Activity.RESULT_CANCELED -> NativeCameraResult.Cancelled
    // Result code the camera activity reports on failure
    1 -> NativeCameraResult.Error(
      intent?.getStringExtra("extra_error_message") ?: "Camera failed"
    )
    else -> NativeCameraResult.Error("Camera failed")
  }
}
