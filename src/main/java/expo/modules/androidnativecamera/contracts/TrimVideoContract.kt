/*
 * Starts TrimVideoActivity on a source URI string and maps its result code to a
 * NativeCameraResult.
 */
package expo.modules.androidnativecamera.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.androidnativecamera.TrimVideoActivity
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

class TrimVideoContract : AppContextActivityResultContract<String, NativeCameraResult> {
  override fun createIntent(
    context: Context,
    input: String
  ): Intent = Intent(context, TrimVideoActivity::class.java).putExtra("extra_source_uri", input)

  override fun parseResult(
    input: String,
    resultCode: Int,
    intent: Intent?
  ): NativeCameraResult = when (resultCode) {
    // If the activity returns OK without extra_result_uri, the untrimmed source URI is reported.
    // Only the URI field is filled in.
    Activity.RESULT_OK -> NativeCameraResult.Success(intent?.getStringExtra("extra_result_uri") ?: input)
    Activity.RESULT_CANCELED -> NativeCameraResult.Cancelled
    else -> NativeCameraResult.Error(intent?.getStringExtra("extra_error_message") ?: "Video trimming failed")
  }
}
