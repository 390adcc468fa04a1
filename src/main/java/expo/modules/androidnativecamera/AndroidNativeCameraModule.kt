package expo.modules.androidnativecamera

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.ScaleAndRotateTransformation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.squareup.gifencoder.GifEncoder
import com.squareup.gifencoder.ImageOptions
import expo.modules.androidnativecamera.contracts.GymCameraContract
import expo.modules.androidnativecamera.contracts.GymCameraContractOptions
import expo.modules.androidnativecamera.contracts.NativeCameraResult
import expo.modules.androidnativecamera.contracts.TrimVideoContract
import expo.modules.androidnativecamera.contracts.VideoCaptureContract
import expo.modules.androidnativecamera.contracts.VideoCaptureContractOptions
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

class AndroidNativeCameraModule : Module() {
  private var cameraLauncher: AppContextActivityResultLauncher<VideoCaptureContractOptions, NativeCameraResult>? = null
  private var gymCameraLauncher: AppContextActivityResultLauncher<GymCameraContractOptions, NativeCameraResult?>? = null
  private var trimLauncher: AppContextActivityResultLauncher<String, NativeCameraResult?>? = null
  val gymCameraOpen = AtomicBoolean(false)

  override fun definition() = ModuleDefinition {
    Name("AndroidNativeCamera")

    AsyncFunction("openGymCamera") Coroutine { ->
      if (!gymCameraOpen.compareAndSet(false, true)) {
        throw CodedException("E_CAMERA_BUSY", "Camera is already open", null)
      }
      try {
        val launcher = gymCameraLauncher
          ?: throw CodedException("E_CAMERA_UNAVAILABLE", "Camera is not available", null)
        (launcher.launch(GymCameraContractOptions()) as? NativeCameraResult.Success)?.toResponseMap()
      } finally {
        // Reset in finally so a failed or thrown launch does not leave the camera marked open.
        gymCameraOpen.set(false)
      }
    }

    AsyncFunction("processExerciseVideo") Coroutine { sourceUri: String, startSec: Double?, endSec: Double? ->
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      processExerciseVideo(context, sourceUri, startSec, endSec)
    }

    AsyncFunction("startExerciseUpload") { options: Map<String, Any?> ->
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      val job = ExerciseUploadJobStore.create(context, options)
      ExerciseUploadService.start(context, job.id)
      job.toResponseMap()
    }

    AsyncFunction("getExerciseUploadJobs") {
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      ExerciseUploadJobStore.list(context).map { it.toResponseMap() }
    }

    AsyncFunction("cancelExerciseUpload") { jobId: String ->
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      ExerciseUploadService.cancel(context, jobId)
      true
    }

    AsyncFunction("retryExerciseUpload") { jobId: String ->
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      val job = ExerciseUploadJobStore.prepareRetry(context, jobId)
        ?: throw CodedException("E_UPLOAD_JOB_NOT_FOUND", "Upload job not found", null)
      ExerciseUploadService.start(context, job.id)
      job.toResponseMap()
    }

    AsyncFunction("resumeExerciseUploads") {
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      val jobs = ExerciseUploadJobStore.resumable(context)
      // Resolves to the number of jobs restarted, 0 when none are resumable.
      jobs.forEach { ExerciseUploadService.start(context, it.id) }
      jobs.size
    }

    AsyncFunction("openVideoCamera") Coroutine { ->
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      val launcher = cameraLauncher
        ?: throw CodedException("E_CAMERA_UNAVAILABLE", "Camera is not available", null)
      // Each recording gets a fresh cache file. It is deleted when capture does not succeed, so
      // cancelled recordings leave nothing behind.
      val outputUri = Uri.fromFile(createTemporaryVideoFile(context)).toString()
      val result = launcher.launch(VideoCaptureContractOptions(outputUri))
      if (result is NativeCameraResult.Success) {
        result.toResponseMap()
      } else {
        deleteUriIfFile(outputUri)
        null
      }
    }

    View(GymWorkoutVideoView::class) {
      Name("GymWorkoutVideoView")
      Events("onLoadStart", "onLoad", "onReadyForDisplay", "onError", "onPlaybackStatusUpdate")
      Prop("sourceUri") { view: GymWorkoutVideoView, value: String? -> view.setSourceUri(value) }
      Prop("resizeMode") { view: GymWorkoutVideoView, value: String? -> view.setResizeMode(value) }
      Prop("shouldPlay") { view: GymWorkoutVideoView, value: Boolean -> view.setShouldPlay(value) }
      Prop("isLooping") { view: GymWorkoutVideoView, value: Boolean -> view.setIsLooping(value) }
      Prop("isMuted") { view: GymWorkoutVideoView, value: Boolean -> view.setIsMuted(value) }
      Prop("rate") { view: GymWorkoutVideoView, value: Double? -> view.setRate(value) }
      OnViewDestroys { view: GymWorkoutVideoView -> view.destroyVideoView() }
    }

    View(GymWorkoutPlaylistVideoView::class) {
      Name("GymWorkoutPlaylistVideoView")
      Events("onLoadStart", "onLoad", "onReadyForDisplay", "onError", "onPlaybackStatusUpdate")
      Prop("currentSpec") { view: GymWorkoutPlaylistVideoView, value: String? -> view.setCurrentSpec(value) }
      Prop("previousSpec") { view: GymWorkoutPlaylistVideoView, value: String? -> view.setPreviousSpec(value) }
      Prop("nextSpec") { view: GymWorkoutPlaylistVideoView, value: String? -> view.setNextSpec(value) }
      Prop("resizeMode") { view: GymWorkoutPlaylistVideoView, value: String? -> view.setPlaylistResizeMode(value) }
      Prop("shouldPlay") { view: GymWorkoutPlaylistVideoView, value: Boolean -> view.setPlaylistShouldPlay(value) }
      Prop("isLooping") { view: GymWorkoutPlaylistVideoView, value: Boolean -> view.setPlaylistIsLooping(value) }
      Prop("isMuted") { view: GymWorkoutPlaylistVideoView, value: Boolean -> view.setPlaylistIsMuted(value) }
      OnViewDestroys { view: GymWorkoutPlaylistVideoView -> view.destroyPlaylistView() }
    }

    View(GymWorkoutControlsView::class) {
      Name("GymWorkoutControlsView")
      Events("onToggleCollapsed", "onMetricPress", "onMetricCommit", "onPrevious", "onNext")
      Prop("payloadJson") { view: GymWorkoutControlsView, value: String? -> view.setPayloadJson(value) }
    }

    // The launchers stay null until registration runs. The camera functions report that state as
    // E_CAMERA_UNAVAILABLE.
    RegisterActivityContracts {
      cameraLauncher = registerForActivityResult(VideoCaptureContract()) { _, _ -> }
      gymCameraLauncher = registerForActivityResult(GymCameraContract()) { _, _ -> }
      trimLauncher = registerForActivityResult(TrimVideoContract()) { _, _ -> }
    }
  }

  /**
   * Null optional fields are left out of the map rather than sent as null.
   */
  private fun NativeCameraResult.Success.toResponseMap(): Map<String, Any> = buildMap {
    put("uri", uri)
    durationMs?.let { put("durationMs", it) }
    width?.let { put("width", it) }
    height?.let { put("height", it) }
    thumbnailUri?.let { put("thumbnailUri", it) }
  }

  /**
   * Only file: URIs are deleted. Parse or delete errors are swallowed, and content URIs are left
   * alone.
   */
  private fun deleteUriIfFile(uri: String) {
    runCatching {
      val parsed = uri.toUri()
      if (parsed.scheme == ContentResolver.SCHEME_FILE) {
        parsed.path?.let { File(it).delete() }
      }
    }
  }

  private fun processExerciseVideo(
    context: Context,
    uriString: String,
    startSec: Double?,
    endSec: Double?,
  ): Map<String, Any> {
    Log.i(TAG, "processExerciseVideo:start uri=$uriString startSec=$startSec endSec=$endSec")
    val sourceUri = uriString.toUri()
    val sourceDurationMs = readDurationMs(context, sourceUri)
    // Seconds become whole milliseconds, and a negative start is raised to 0. For example,
    // startSec 2.5 gives 2500.
    val requestedStartMs = ((startSec ?: 0.0) * 1000.0).roundToInt().toLong().coerceAtLeast(0L)
    // With no endSec the end defaults to the source duration. If the duration could not be read
    // (0), the end falls to 0 and is then raised to the 500 ms minimum below.
    val requestedEndMs = ((endSec ?: (sourceDurationMs / 1000.0)) * 1000.0).roundToInt().toLong()
    // A duration of 0 or less means the source length is unknown, so the end is bounded only by
    // the maximum clip length.
    val maxSourceEndMs = if (sourceDurationMs <= 0L) {
      requestedStartMs + MAX_EXERCISE_VIDEO_MS
    } else {
      sourceDurationMs
    }
    // Keep the clip between the minimum and maximum length and inside the source.
    val validEndMs = requestedEndMs
      .coerceAtLeast(requestedStartMs + MIN_EXERCISE_VIDEO_MS)
      .coerceAtMost(maxSourceEndMs)
      .coerceAtMost(requestedStartMs + MAX_EXERCISE_VIDEO_MS)

    val processedVideo = createProcessedVideoFile(context)
    runTransformer(context, sourceUri, requestedStartMs, validEndMs, processedVideo)
    requireNonEmptyFile(processedVideo, "processed video")
    Log.i(TAG, "processExerciseVideo:videoReady path=${processedVideo.absolutePath} size=${processedVideo.length()}")

    val processedUri = Uri.fromFile(processedVideo)
    // The requested clip length stands in for the duration if the processed file's metadata is
    // unreadable.
    val metadata = readMetadata(context, processedUri, validEndMs - requestedStartMs)
    Log.i(TAG, "processExerciseVideo:metadata durationMs=${metadata.durationMs} width=${metadata.width} height=${metadata.height}")
    val thumbnailFile = createThumbnail(context, processedUri)
      ?: throw CodedException("E_THUMBNAIL_FAILED", "Device thumbnail generation failed", null)
    requireNonEmptyFile(thumbnailFile, "thumbnail")
    Log.i(TAG, "processExerciseVideo:thumbnailReady path=${thumbnailFile.absolutePath} size=${thumbnailFile.length()}")
    val previewGifFile = createPreviewGif(context, processedUri, metadata.durationMs)
      ?: throw CodedException("E_PREVIEW_GIF_FAILED", "Device preview GIF generation failed", null)
    requireNonEmptyFile(previewGifFile, "preview GIF")
    Log.i(TAG, "processExerciseVideo:previewGifReady path=${previewGifFile.absolutePath} size=${previewGifFile.length()}")

    return buildMap {
      put("uri", processedUri.toString())
      put("durationMs", metadata.durationMs)
      put("width", metadata.width)
      put("height", metadata.height)
      put("thumbnailUri", Uri.fromFile(thumbnailFile).toString())
      put("previewGifUri", Uri.fromFile(previewGifFile).toString())
    }.also {
      Log.i(TAG, "processExerciseVideo:complete")
    }
  }

  @OptIn(UnstableApi::class)
  private fun runTransformer(
    context: Context,
    sourceUri: Uri,
    startMs: Long,
    endMs: Long,
    outputFile: File,
  ) {
    val clippingConfiguration = MediaItem.ClippingConfiguration.Builder()
      .setStartPositionMs(startMs)
      .setEndPositionMs(endMs)
      .build()
    val mediaItem = MediaItem.Builder()
      .setUri(sourceUri)
      .setClippingConfiguration(clippingConfiguration)
      .build()
    val sourceMetadata = readMetadata(context, sourceUri, endMs - startMs)
    // Only sources wider than 1080 are shrunk. A 1920-wide source gets scale 0.5625 (1080 / 1920).
    // An unreadable width of 0 leaves the scale at 1.
    val scale = if (sourceMetadata.width > TARGET_VIDEO_WIDTH) {
      TARGET_VIDEO_WIDTH.toFloat() / sourceMetadata.width.toFloat()
    } else {
      1f
    }
    // A scale within 0.001 of 1 adds no effect, so a near-identity resize is not applied.
    val videoEffects = if (scale < 0.999f) {
      listOf(ScaleAndRotateTransformation.Builder().setScale(scale, scale).build())
    } else {
      emptyList()
    }
    val editedItem = EditedMediaItem.Builder(mediaItem)
      .setEffects(Effects(emptyList(), videoEffects))
      .build()
    val composition = Composition.Builder(EditedMediaItemSequence(listOf(editedItem))).build()
    // The calling thread blocks on this latch for up to TRANSFORMER_TIMEOUT_MS (3 minutes) while
    // the export runs on the handler thread.
    val latch = CountDownLatch(1)
    val failure = AtomicReference<Throwable?>(null)
    val handlerThread = HandlerThread("GymAppVideoTransformer").also { it.start() }
    var transformer: Transformer? = null
    val handler = Handler(handlerThread.looper)
    try {
      // The Transformer is built and started on the handler thread because setLooper ties its
      // calls and listener callbacks to that looper. Every path in this block counts the latch
      // down exactly once: completion, export error, or a throw while building or starting.
      handler.post {
        try {
          transformer = Transformer.Builder(context)
            .setLooper(handlerThread.looper)
            .addListener(object : Transformer.Listener {
              override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                latch.countDown()
              }

              override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
                failure.set(exportException)
                latch.countDown()
              }
            })
            .build()
          Log.i(TAG, "runTransformer:start startMs=$startMs endMs=$endMs scale=$scale effects=${videoEffects.size} output=${outputFile.absolutePath}")
          transformer?.start(composition, outputFile.absolutePath)
        } catch (error: Throwable) {
          Log.e(TAG, "runTransformer:startFailed", error)
          failure.set(error)
          latch.countDown()
        }
      }
      // On timeout the cancel is posted instead of called here, because the Transformer was built
      // with this thread's looper and is only touched on that thread. quitSafely in the finally
      // block still delivers messages already queued, so the posted cancel runs before the thread
      // stops.
      if (!latch.await(TRANSFORMER_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
        handler.post {
          runCatching { transformer?.cancel() }
        }
        throw CodedException("E_VIDEO_PROCESS_TIMEOUT", "Device video processing timed out", null)
      }
      failure.get()?.let { error ->
        throw CodedException("E_VIDEO_PROCESS_FAILED", error.localizedMessage ?: "Video processing failed", error)
      }
    } finally {
      // The thread is stopped on every exit: success, export failure, or timeout.
      handlerThread.quitSafely()
    }
    // A reported completion is not trusted on its own. A missing or zero-length output file is
    // treated as failure.
    if (!outputFile.exists() || outputFile.length() <= 0L) {
      throw CodedException("E_VIDEO_PROCESS_FAILED", "Video processing produced no output", null)
    }
  }

  private fun createThumbnail(context: Context, uri: Uri): File? {
    Log.i(TAG, "createThumbnail:start")
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(context, uri)
      // First tries the sync frame nearest 0.8 s (800000 µs), then the one nearest the start.
      // Returns null when neither exists.
      val bitmap = retriever.getFrameAtTime(800_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        ?: retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        ?: return null
      val scaled = scaleBitmapToWidth(bitmap, 480)
      val file = createTemporaryImageFile(context, "exercise_thumb_", ".jpg")
      file.outputStream().use { output ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 82, output)
      }
      // Same-instance check, as scaleBitmapToWidth may hand back the original bitmap.
      if (scaled != bitmap) scaled.recycle()
      bitmap.recycle()
      Log.i(TAG, "createThumbnail:complete size=${file.length()}")
      file
    } catch (error: Exception) {
      Log.e(TAG, "createThumbnail:failed", error)
      null
    } finally {
      runCatching { retriever.release() }
    }
  }

  private fun createPreviewGif(context: Context, uri: Uri, durationMs: Long): File? {
    Log.i(TAG, "createPreviewGif:start durationMs=$durationMs")
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(context, uri)
      val safeDurationMs = durationMs.coerceAtLeast(1L)
      val frameCount = 10
      // Ten frames are taken at most 500 ms apart. A 3000 ms clip gives a 300 ms step (frames at 0
      // to 2700 ms). A 20000 ms clip caps the step at 500 ms, so only the first 4.5 s is sampled.
      val frameIntervalMs = minOf(500L, maxOf(1L, safeDurationMs / frameCount))
      val frames = (0 until frameCount).mapNotNull { index ->
        val timeUs = minOf(index * frameIntervalMs, safeDurationMs - 1L) * 1000L
        // A frame the retriever cannot return is dropped, so the GIF may hold fewer than ten
        // frames. With none at all the method returns null.
        retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
          ?.let { frame ->
            scaleBitmapToWidth(frame, 320).also { scaled ->
              if (scaled != frame) {
                frame.recycle()
              }
            }
          }
      }
      if (frames.isEmpty()) return null

      // The GIF canvas takes the first frame's size. Any later frame of a different size is
      // rescaled to match before encoding.
      val width = frames[0].width
      val height = frames[0].height
      val file = createTemporaryImageFile(context, "exercise_preview_", ".gif")
      file.outputStream().use { output ->
        val options = ImageOptions().apply {
          setDelay(500L, TimeUnit.MILLISECONDS)
        }
        val encoder = GifEncoder(output, width, height, 0)
        frames.forEach { frame ->
          val bitmap = if (frame.width == width && frame.height == height) {
            frame
          } else {
            Bitmap.createScaledBitmap(frame, width, height, true)
          }
          encoder.addImage(bitmapToRgbRows(bitmap), options)
          // Only the temporary resized copy is recycled here. The frames themselves are recycled
          // after encoding finishes.
          if (bitmap != frame) {
            bitmap.recycle()
          }
        }
        encoder.finishEncoding()
      }
      frames.forEach { it.recycle() }
      Log.i(TAG, "createPreviewGif:complete frames=${frames.size} size=${file.length()} width=$width height=$height")
      file
    } catch (error: Exception) {
      Log.e(TAG, "createPreviewGif:failed", error)
      null
    } finally {
      runCatching { retriever.release() }
    }
  }

  private fun requireNonEmptyFile(file: File, label: String) {
    if (!file.exists() || file.length() <= 0L) {
      throw CodedException("E_GENERATED_FILE_MISSING", "Generated $label is missing or empty", null)
    }
  }

  // Rows of RGB pixels with the alpha channel stripped, as the GIF encoder expects.
  private fun bitmapToRgbRows(bitmap: Bitmap): Array<IntArray> {
    val pixels = IntArray(bitmap.width * bitmap.height)
    // Pixels come back row-major as packed ARGB ints, so row r, column c sits at r * width + c.
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return Array(bitmap.height) { row ->
      IntArray(bitmap.width) { column ->
        pixels[row * bitmap.width + column] and 0x00FFFFFF
      }
    }
  }

  private fun scaleBitmapToWidth(bitmap: Bitmap, maxWidth: Int): Bitmap {
    if (bitmap.width <= maxWidth) return bitmap
    // Keeps the aspect ratio. For example, 1920x1080 scaled to width 480 becomes 480x270. The
    // height is never below 1 for very wide images.
    val targetHeight = (bitmap.height.toFloat() / bitmap.width.toFloat() * maxWidth).roundToInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bitmap, maxWidth, targetHeight, true)
  }

  private fun readDurationMs(context: Context, uri: Uri): Long {
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(context, uri)
      // Returns 0 for a missing, non-numeric or unreadable duration. Callers treat 0 as unknown
      // length.
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (_: Exception) {
      0L
    } finally {
      runCatching { retriever.release() }
    }
  }

  /**
   * Never throws for unreadable media. Width and height fall back to 0, and duration falls back to
   * fallbackDurationMs.
   */
  private fun readMetadata(context: Context, uri: Uri, fallbackDurationMs: Long): VideoMetadata {
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(context, uri)
      VideoMetadata(
        durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
          ?: fallbackDurationMs,
        width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0,
        height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0,
      )
    } catch (_: Exception) {
      VideoMetadata(fallbackDurationMs, 0, 0)
    } finally {
      runCatching { retriever.release() }
    }
  }

  private data class VideoMetadata(
    val durationMs: Long,
    val width: Int,
    val height: Int,
  )

  /**
   * createTempFile gives each call a distinct name, so concurrent recordings do not overwrite each
   * other.
   */
  fun createTemporaryVideoFile(context: Context): File =
    File(context.cacheDir, "android-native-camera").also { it.mkdirs() }
      .let { File.createTempFile("recorded_video_", ".mp4", it) }

  private fun createProcessedVideoFile(context: Context): File =
    File(context.cacheDir, "android-native-camera-processed").also { it.mkdirs() }
      .let { File.createTempFile("processed_video_", ".mp4", it) }

  private fun createTemporaryImageFile(context: Context, prefix: String, suffix: String): File =
    File(context.cacheDir, "android-native-camera-media").also { it.mkdirs() }
      .let { File.createTempFile(prefix, suffix, it) }

  companion object {
    private const val TAG = "GymAppVideo"
    private const val TARGET_VIDEO_WIDTH = 1080
    private const val MIN_EXERCISE_VIDEO_MS = 500L
    private const val MAX_EXERCISE_VIDEO_MS = 60_000L
    private const val TRANSFORMER_TIMEOUT_MS = 180_000L
  }
}
