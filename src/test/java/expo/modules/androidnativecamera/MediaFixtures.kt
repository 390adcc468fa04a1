package expo.modules.androidnativecamera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Writes a clip and registers what a device's media framework reports for it: metadata, an H.264
 * and an AAC track, and frames at the times the processor samples.
 */
fun registerClip(context: Context, file: File, durationMs: Long = 3000L, width: Int = 720, height: Int = 1280): Uri {
  file.parentFile!!.mkdirs()
  file.writeBytes(ByteArray(4096) { (it % 251).toByte() })
  val uri = Uri.fromFile(file)
  val source = DataSource.toDataSource(context, uri)
  mapOf(
    MediaMetadataRetriever.METADATA_KEY_DURATION to "$durationMs",
    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "$width",
    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "$height",
    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to "0",
    MediaMetadataRetriever.METADATA_KEY_MIMETYPE to "video/mp4",
  ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
  ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), MediaFormat.createVideoFormat("video/avc", width, height), ByteArray(0))
  ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ByteArray(0))
  val step = minOf(500L, maxOf(1L, durationMs / 10))
  ((0 until 10).map { minOf(it * step, durationMs - 1) * 1000L } + 800_000L).forEach { timeUs ->
    val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 90, (timeUs / 20_000L).toInt() % 255)) }
    ShadowMediaMetadataRetriever.addFrame(source, timeUs, frame)
  }
  return uri
}

/** A clip the app's own camera recorded, which the policy trusts as SDR. */
fun cameraClip(context: Context, name: String = "gym_camera_1.mp4") =
  File(File(context.cacheDir, "android-native-camera"), name)
