/*
 * Covers the trim screen and the activity-result contracts. The trim tests launch
 * TrimVideoActivity with a source URI extra, wait on a private flag until its player is ready, and
 * move its seek bars as a user would. The contract test feeds parseResult each kind of result code
 * and checks which NativeCameraResult it maps to.
 */
package expo.modules.androidnativecamera

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.SeekBar
import expo.modules.androidnativecamera.contracts.GymCameraContract
import expo.modules.androidnativecamera.contracts.GymCameraContractOptions
import expo.modules.androidnativecamera.contracts.NativeCameraResult
import expo.modules.androidnativecamera.contracts.TrimVideoContract
import expo.modules.androidnativecamera.contracts.VideoCaptureContract
import expo.modules.androidnativecamera.contracts.VideoCaptureContractOptions
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class TrimAndContractsTest {
  private val context = RuntimeEnvironment.getApplication()

  /**
   * A null source goes in as a null extra, which the screen treats as missing.
   */
  private fun trim(source: String?): TrimVideoActivity {
    val intent = Intent(context, TrimVideoActivity::class.java).putExtra("extra_source_uri", source)
    return Robolectric.buildActivity(TrimVideoActivity::class.java, intent).setup().get()
  }

  private fun clip(): String {
    val file = File(context.cacheDir, "capture.mp4")
    // Copies a bundled test clip into the cache and registers a 1000 ms duration for it, which
    // sets the seek-bar range used below.
    javaClass.getResourceAsStream("/clip.mp4")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    val uri = Uri.fromFile(file)
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
    return uri.toString()
  }

  /** Runs the main looper until the player is ready and the seek bars are set up. */
  private fun ready(activity: TrimVideoActivity) {
    val deadline = System.currentTimeMillis() + 10_000
    // Reads the screen's private controlsInitialized flag; the seek bars are only set up once it
    // is true.
    while (!ReflectionHelpers.getField<Boolean>(activity, "controlsInitialized")) {
      check(System.currentTimeMillis() < deadline) { "The player never became ready" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  /**
   * Calls SeekBar's hidden setProgressInternal with fromUser true and no animation, so the
   * screen's listener sees a user drag and not a programmatic change.
   */
  private fun drag(bar: SeekBar, progress: Int) = ReflectionHelpers.callInstanceMethod<Boolean>(
    bar, "setProgressInternal",
    ClassParameter.from(Int::class.java, progress), ClassParameter.from(Boolean::class.java, true), ClassParameter.from(Boolean::class.java, false),
  )

  @Test
  fun trimScreenErrorsWithoutASourceAndCancels() {
    val missing = trim(null)
    // Without a source the screen finishes at once with RESULT_FIRST_USER and an error message.
    assertEquals(Activity.RESULT_FIRST_USER, shadowOf(missing).resultCode)
    assertEquals("Missing source video", shadowOf(missing).resultIntent.getStringExtra("extra_error_message"))

    val screen = trim(clip())
    screen.findViewById<Button>(R.id.cancelButton).performClick()
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
  }

  @Test
  fun seekBarsKeepHalfASecondApartAndAnUntrimmedSaveReturnsTheSource() {
    val source = clip()
    val screen = trim(source)
    ready(screen)
    val start = screen.findViewById<SeekBar>(R.id.startSeekBar)
    val end = screen.findViewById<SeekBar>(R.id.endSeekBar)
    drag(start, 900)
    // The start cannot come within 500 ms of the 1000 ms end, so 900 is clamped to 500.
    assertEquals(500, start.progress)
    drag(end, 100)
    // With the start at 500 the end cannot go below 1000, so 100 becomes 1000.
    assertEquals(1000, end.progress)
    drag(start, 0)

    // With the start back at 0 and the end at 1000 the whole clip is kept, so saving returns the
    // source URI itself.
    screen.findViewById<Button>(R.id.saveButton).performClick()
    assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    assertEquals(source, shadowOf(screen).resultIntent.getStringExtra("extra_result_uri"))
  }

  @Test
  fun contractsMapEveryResultCode() {
    val gym = GymCameraContract()
    val options = GymCameraContractOptions()
    // Each gym camera intent carries a 60-second limit.
    assertEquals(60, gym.createIntent(context, options).getIntExtra("extra_max_duration_seconds", 0))
    val recorded = Intent().putExtra("extra_result_uri", "file:///a.mp4").putExtra("extra_duration_ms", 0L)
    // The result equals a Success holding only the URI, even though a duration extra is present.
    assertEquals(NativeCameraResult.Success("file:///a.mp4"), gym.parseResult(options, Activity.RESULT_OK, recorded))
    assertEquals(NativeCameraResult.Error("The camera did not return a usable video file"), gym.parseResult(options, Activity.RESULT_OK, null))
    assertEquals(NativeCameraResult.Cancelled, gym.parseResult(options, Activity.RESULT_CANCELED, null))
    assertEquals(NativeCameraResult.Error("busy"), gym.parseResult(options, 1, Intent().putExtra("extra_error_message", "busy")))
    // Code 5, which is neither OK, cancelled nor 1, gets the fallback message.
    assertEquals(NativeCameraResult.Error("Camera failed"), gym.parseResult(options, 5, null))

    val output = File(context.cacheDir, "out.mp4")
    val capture = VideoCaptureContract()
    val captureOptions = VideoCaptureContractOptions(Uri.fromFile(output).toString(), output.absolutePath)
    // For capture, the output file decides the result: OK is an error while the file is absent,
    // and the same call succeeds once the file exists.
    assertEquals(NativeCameraResult.Error("The camera did not return a usable video file"), capture.parseResult(captureOptions, Activity.RESULT_OK, null))
    output.writeText("video")
    assertEquals(NativeCameraResult.Success(Uri.fromFile(output).toString()), capture.parseResult(captureOptions, Activity.RESULT_OK, null))
    assertEquals(NativeCameraResult.Error("Video capture failed"), capture.parseResult(captureOptions, 7, null))

    val trim = TrimVideoContract()
    // With no result data, the trim contract returns the source it was given.
    assertEquals(NativeCameraResult.Success("file:///src.mp4"), trim.parseResult("file:///src.mp4", Activity.RESULT_OK, null))
    // RESULT_FIRST_USER maps to a fixed trimming-failure message.
    assertEquals(NativeCameraResult.Error("Video trimming failed"), trim.parseResult("file:///src.mp4", Activity.RESULT_FIRST_USER, null))
  }
}
