/*
 * Runs ExerciseVideoProcessor on clips registered through registerClip, both through the module's
 * processExerciseVideo function and directly. A compatible 3-second 720x1280 camera clip is copied
 * byte for byte and gets a thumbnail and an animated preview. The last test checks that the
 * isCanceled callback is consulted between phases and that job outputs go to no-backup storage.
 */
package expo.modules.androidnativecamera

import android.net.Uri
import com.talraren.gymapp.awaitOnMain
import com.talraren.gymapp.host
import java.io.File
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExerciseVideoProcessorTest {
  private val context = RuntimeEnvironment.getApplication()

  private fun fileOf(uri: Any?) = File(Uri.parse(uri as String).path!!)

  @Test
  fun processExerciseVideoCopiesACompatibleClipAndMakesThumbnailAndGif() {
    val source = registerClip(context, cameraClip(context))
    @Suppress("UNCHECKED_CAST")
    val result = host(AndroidNativeCameraModule()).call("processExerciseVideo", source.toString(), 0.0, 3.0)
      .awaitOnMain() as Map<String, Any>

    // Identical bytes show the clip was copied rather than re-encoded.
    assertArrayEquals(fileOf(source.toString()).readBytes(), fileOf(result["uri"]).readBytes())
    assertTrue(fileOf(result["uri"]).parentFile!!.name == "android-native-camera-processed")
    assertEquals(3000L, result["durationMs"])
    assertEquals(720, result["width"])
    assertEquals(1280, result["height"])
    val thumbnail = ImageIO.read(fileOf(result["thumbnailUri"]))
    // The thumbnail is 480 px wide, taken from frames 720 px wide.
    assertEquals(480, thumbnail.width)
    val gif = ImageIO.getImageReadersByFormatName("gif").next().apply {
      input = ImageIO.createImageInputStream(fileOf(result["previewGifUri"]))
    }
    // getNumImages(true) reads through the whole GIF to count its frames.
    assertTrue(gif.getNumImages(true) >= 1)
  }

  @Test
  fun anEndPastTheSourceIsClampedToItSoTheClipIsStillCopied() {
    val source = registerClip(context, cameraClip(context))
    // A 9-second end on a 3-second clip is clamped to 3000 ms, so the request still counts as
    // untrimmed and the clip is copied.
    val result = ExerciseVideoProcessor.process(context, source.toString(), 0.0, 9.0)
    assertArrayEquals(fileOf(source.toString()).readBytes(), fileOf(result.uri).readBytes())
    assertEquals(3000L, result.durationMs)
  }

  @Test
  fun cancellationStopsBetweenStepsAndJobOutputsGoToNoBackupStorage() {
    val source = registerClip(context, cameraClip(context))
    val phases = mutableListOf<String>()
    // isCanceled turns true as soon as the thumbnail phase is reported, so processing completes,
    // the thumbnail phase begins, and the next check ends the run with a CancellationException.
    val error = runCatching {
      ExerciseVideoProcessor.process(
        context, source.toString(), null, null, jobId = "job-1",
        onPhase = { phases += it }, isCanceled = { "thumbnail" in phases },
      )
    }.exceptionOrNull()
    assertTrue(error is CancellationException)
    assertEquals(listOf("processing", "thumbnail"), phases)
    val media = File(context.noBackupFilesDir, "exercise-upload-media").listFiles()!!.map { it.name }
    // The processed video remains in exercise-upload-media, and no file with the exercise_preview_
    // prefix was written after the cancel.
    assertTrue(media.any { it.startsWith("processed_video_") } && media.none { it.startsWith("exercise_preview_") })
  }
}
