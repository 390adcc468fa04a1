/*
 * Builds a system video-capture intent that writes to a caller-supplied URI. Success is judged by
 * checking the file on disk, not the returned intent. Both methods receive the same options, so
 * outputUri and outputFilePath must name the same file for a recording to be found.
 */
package expo.modules.androidnativecamera.contracts

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import java.io.File

class VideoCaptureContract : AppContextActivityResultContract<VideoCaptureContractOptions, NativeCameraResult> {
  override fun createIntent(
    context: Context,
    input: VideoCaptureContractOptions
  ): Intent {
    val outputUri = Uri.parse(input.outputUri)

    // Every package that can handle this intent is also granted the output URI explicitly, so
    // whichever camera app runs can write to it.
    return Intent(MediaStore.ACTION_VIDEO_CAPTURE)
      .putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
      .putExtra(MediaStore.EXTRA_DURATION_LIMIT, input.durationLimitSeconds)
      .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
      .addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      )
      .apply {
        // URI grant flags cover an intent's data and clip data but not its extras, so the output
        // URI is also placed in clip data.
        clipData = ClipData.newRawUri("captured-video", outputUri)
      }
      .also { intent ->
        context.packageManager
          .queryIntentActivities(intent, 0)
          .forEach { resolveInfo ->
            context.grantUriPermission(
              resolveInfo.activityInfo.packageName,
              outputUri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
          }
      }
  }

  override fun parseResult(
    input: VideoCaptureContractOptions,
    resultCode: Int,
    intent: Intent?
  ): NativeCameraResult = when (resultCode) {
    Activity.RESULT_OK -> {
      val capturedFile = File(input.outputFilePath)
      // An OK result with a missing or zero-length file counts as an Error.
      if (capturedFile.exists() && capturedFile.length() > 0L) {
        NativeCameraResult.Success(Uri.fromFile(capturedFile).toString())
      } else {
        NativeCameraResult.Error("The camera did not return a usable video file")
      }
    }
    Activity.RESULT_CANCELED -> NativeCameraResult.Cancelled
    else -> NativeCameraResult.Error("Video capture failed")
  }
}
