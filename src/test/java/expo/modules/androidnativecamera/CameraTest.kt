/*
 * Drives the camera module's functions through a host bound to the main activity, and plays the
 * external camera app and the module's own screens by answering the activities they start. Each
 * call returns a Deferred. startedFor spins the main looper until the module starts an activity
 * for a result, and answer feeds a result back, so a test must answer each started activity in the
 * order the module starts them. The tests also check error codes, the deletion of capture files,
 * and which camera the gym camera screen opens and what result codes it ends with.
 */
package expo.modules.androidnativecamera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.talraren.gymapp.MainActivity
import com.talraren.gymapp.awaitOnMain
import com.talraren.gymapp.failureOnMain
import com.talraren.gymapp.host
import expo.modules.androidnativecamera.contracts.GymCameraContract
import expo.modules.androidnativecamera.contracts.GymCameraContractOptions
import expo.modules.kotlin.exception.CodedException
import java.io.File
import kotlinx.coroutines.Deferred
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraTest {
  /**
   * Declared before the properties below so that the cache is cleared before the activity is built
   * and the module is hosted.
   */
  init {
    // FileProvider keeps its roots in a static cache, which would hold an earlier test's cacheDir.
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
  }

  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * Registering the contracts lets the module launch its activities for results; every call in the
   * tests below depends on it.
   */
  private val camera = host(AndroidNativeCameraModule(), activity).also { it.registerActivityContracts() }

  /** Runs the main looper until the module has started an activity for its result. */
  private fun startedFor(call: Deferred<*>): ShadowActivity.IntentForResult {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      shadowOf(activity).nextStartedActivityForResult?.let { return it }
      // Fails once the call has finished without starting anything, or after ten seconds.
      // getCompletionExceptionOrNull throws on an unfinished Deferred, so runCatching turns a
      // timeout into null in the message.
      check(!call.isCompleted && System.currentTimeMillis() < deadline) { "Nothing was started: ${runCatching { call.getCompletionExceptionOrNull() }.getOrNull()}" }
      Thread.sleep(5)
    }
  }

  /**
   * Delivers the result as though the activity started for that intent had finished with it.
   */
  private fun answer(started: ShadowActivity.IntentForResult, code: Int, data: Intent? = null) =
    shadowOf(activity).receiveResult(started.intent, code, data)

  /**
   * Registers an app that answers the video-capture intent; without it the module reports
   * E_CAMERA_UNAVAILABLE, as the end of the second test shows.
   */
  private fun installCameraApp() = shadowOf(activity.packageManager).addResolveInfoForIntent(
    Intent(MediaStore.ACTION_VIDEO_CAPTURE),
    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Capture" } },
  )

  /** Plays the camera app: records into the file the capture intent names. */
  private fun capture(call: Deferred<*>): File {
    val started = startedFor(call)
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.action)
    @Suppress("DEPRECATION")
    val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    // Writes 1024 bytes through the content resolver into the output Uri, as the camera app would.
    activity.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(1024) { 1 }) }
    answer(started, Activity.RESULT_OK)
    // single() also asserts that exactly one capture file exists in the module's capture folder.
    return File(activity.cacheDir, "android-native-camera").listFiles()!!.single()
  }

  @Test
  fun openVideoCameraCapturesThenTrimsAndDeletesTheReplacedCapture() {
    installCameraApp()
    val call = camera.call("openVideoCamera")
    val captured = capture(call)
    // After the capture succeeds, the same call goes on to start the trim screen with the captured
    // file as its source.
    val trim = startedFor(call)
    assertEquals(TrimVideoActivity::class.java.name, trim.intent.component!!.className)
    assertEquals(Uri.fromFile(captured).toString(), trim.intent.getStringExtra("extra_source_uri"))
    val trimmed = File(activity.cacheDir, "trimmed.mp4").apply { writeText("clip") }
    answer(trim, Activity.RESULT_OK, Intent().putExtra("extra_result_uri", Uri.fromFile(trimmed).toString()))

    assertEquals(mapOf("uri" to Uri.fromFile(trimmed).toString()), call.awaitOnMain())
    // The trimmed file replaced the capture, so the capture has been deleted.
    assertFalse(captured.exists())
  }

  @Test
  fun cancelledCaptureOrTrimAndNoCameraAppAreCodedErrors() {
    installCameraApp()
    val cancelled = camera.call("openVideoCamera")
    answer(startedFor(cancelled), Activity.RESULT_CANCELED)
    assertEquals("E_CANCELLED", (cancelled.failureOnMain() as CodedException).code)
    // A cancelled capture leaves no file in the capture folder.
    assertTrue(File(activity.cacheDir, "android-native-camera").listFiles()!!.isEmpty())

    val trimCancelled = camera.call("openVideoCamera")
    val captured = capture(trimCancelled)
    answer(startedFor(trimCancelled), Activity.RESULT_CANCELED)
    assertEquals("E_TRIM_CANCELLED", (trimCancelled.failureOnMain() as CodedException).code)
    assertFalse(captured.exists())

    shadowOf(activity.packageManager).removeResolveInfosForIntent(Intent(MediaStore.ACTION_VIDEO_CAPTURE), "com.example.camera")
    // With no app able to capture, the call fails without any activity being started.
    assertEquals("E_CAMERA_UNAVAILABLE", (camera.call("openVideoCamera").failureOnMain() as CodedException).code)
  }

  @Test
  fun openGymCameraResolvesTheRecordingOrNullAndIsBusyWhileOpen() {
    val call = camera.call("openGymCamera")
    val started = startedFor(call)
    assertEquals(GymCameraActivity::class.java.name, started.intent.component!!.className)
    // While one gym camera screen is open, a second call fails at once instead of starting
    // another.
    assertEquals("E_CAMERA_BUSY", (camera.call("openGymCamera").failureOnMain() as CodedException).code)
    answer(started, Activity.RESULT_OK, Intent().putExtra("extra_result_uri", "file:///clip.mp4")
      .putExtra("extra_duration_ms", 4200L).putExtra("extra_width", 1080).putExtra("extra_height", 1920))
    // Each result extra is copied to its own key in the resolved map.
    assertEquals(mapOf("uri" to "file:///clip.mp4", "durationMs" to 4200L, "width" to 1080, "height" to 1920), call.awaitOnMain())

    val cancelled = camera.call("openGymCamera")
    answer(startedFor(cancelled), Activity.RESULT_CANCELED)
    // A cancelled gym camera resolves to null, whereas a cancelled video capture fails with
    // E_CANCELLED.
    assertNull(cancelled.awaitOnMain())
  }

  private fun gymCamera(withBackCamera: Boolean): GymCameraActivity {
    // Grants camera and microphone so that the screen goes straight to opening a camera.
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    val manager = activity.getSystemService(CameraManager::class.java)
    fun characteristics(facing: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
      shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing)
    }
    // Camera 0 faces front; camera 1, added only on request, faces back.
    shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_FRONT))
    if (withBackCamera) shadowOf(manager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_BACK))
    val intent = GymCameraContract().createIntent(activity, GymCameraContractOptions())
    return Robolectric.buildActivity(GymCameraActivity::class.java, intent).setup().get().also {
      // Idling lets the camera-open callbacks run before the caller inspects the screen.
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  @Test
  fun gymCameraOpensTheBackCameraAndBackPressCancels() {
    val gym = gymCamera(withBackCamera = true)
    // Reads the private cameraDevice field: with both cameras present, the back-facing one, id 1,
    // is opened.
    assertEquals("1", ReflectionHelpers.getField<CameraDevice>(gym, "cameraDevice").id)
    gym.onBackPressedDispatcher.onBackPressed()
    assertTrue(gym.isFinishing)
    assertEquals(Activity.RESULT_CANCELED, shadowOf(gym).resultCode)
  }

  @Test
  fun gymCameraReportsACameraFailureWithCodeOne() {
    val gym = gymCamera(withBackCamera = false)
    // With only a front camera, the screen ends with result code 1 and an error message instead of
    // opening it.
    assertEquals(1, shadowOf(gym).resultCode)
    assertEquals("No back camera is available", shadowOf(gym).resultIntent.getStringExtra("extra_error_message"))
  }
}
