/*
 * Records a video through the module's camera launcher, hands it to the trim launcher, and returns
 * the trimmed clip's uri in a map under "uri". The capture is written to a temporary file that is
 * exposed through a FileProvider content uri. Once that file exists, each cancellation or error
 * removes the intermediate video before a CodedException is thrown. Both launchers must be set on
 * the module before invoke runs.
 */
package expo.modules.androidnativecamera

import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import expo.modules.androidnativecamera.contracts.NativeCameraResult
import expo.modules.androidnativecamera.contracts.VideoCaptureContractOptions
import expo.modules.kotlin.exception.CodedException

// ktlint-disable max-line-length
/** Function body recording a video with the camera, letting the user trim it and returning the resulting uri */
internal class OpenVideoCameraCall(
  private val module: AndroidNativeCameraModule,
) {
  suspend operator fun invoke(): Any {
    // requireNotNull throws IllegalArgumentException with this message when no React context is
    // attached.
    val context = requireNotNull(module.appContext.reactContext) { "React Application Context is null" }
    // The launchers stay null until the module's activity contracts are registered.
    val cameraLauncher = module.cameraLauncher
    val trimLauncher = module.trimLauncher
    // This check runs before any file is created, so a missing launcher leaves nothing to clean
    // up.
    if (cameraLauncher == null || trimLauncher == null) {
      throw CodedException("E_CAMERA_UNAVAILABLE", "Camera is not available", null)
    }
    val cameraIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
    // resolveActivity returns null when no installed app handles ACTION_VIDEO_CAPTURE.
    if (cameraIntent.resolveActivity(context.packageManager) == null) {
      throw CodedException("E_CAMERA_UNAVAILABLE", "Camera is not available", null)
    }
    val destination = module.createTemporaryVideoFile(context)
    val authority = "${context.packageName}.androidnativecamera.fileprovider"
    // The camera app writes through this content uri; the contract options receive both the uri
    // string and the file's absolute path.
    val uri = FileProvider.getUriForFile(context, authority, destination)
    val captureUri = when (val captureResult = cameraLauncher.launch(VideoCaptureContractOptions(uri.toString(), destination.absolutePath))) {
      is NativeCameraResult.Success -> captureResult.uri
      is NativeCameraResult.Cancelled -> {
        destination.delete()
        throw CodedException("E_CANCELLED", "User cancelled the camera", null)
      }
      is NativeCameraResult.Error -> {
        destination.delete()
        throw CodedException("E_CAMERA_FAILED", captureResult.message, null)
      }
    }
    return when (val trimResult = trimLauncher.launch(captureUri)) {
      is NativeCameraResult.Success -> {
        // If trimming returns the capture uri itself, the capture is the result and must be kept.
        if (trimResult.uri != captureUri) {
          module.deleteUriIfFile(captureUri)
        }
        mapOf("uri" to trimResult.uri)
      }
      is NativeCameraResult.Cancelled -> {
        // A cancelled trim also discards the capture, so no intermediate video is left behind.
        module.deleteUriIfFile(captureUri)
        throw CodedException("E_TRIM_CANCELLED", "User cancelled trimming", null)
      }
      is NativeCameraResult.Error -> {
        module.deleteUriIfFile(captureUri)
        throw CodedException("E_TRIM_FAILED", trimResult.message, null)
      }
    }
  }
}
