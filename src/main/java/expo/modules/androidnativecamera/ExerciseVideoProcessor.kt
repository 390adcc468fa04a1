/*
 * Turns a picked video into a clipped MP4, a JPEG thumbnail and a GIF of up to ten frames, and
 * returns their file URIs with the clip's duration and size. process inspects the source and
 * clamps the requested range. The policy then picks a byte copy or a Transformer export, and
 * metadata and frames are read from whichever file holds the final bytes. Each retriever and
 * extractor is opened and released inside one helper, so no media handle outlives its call.
 * Cancellation is checked only between steps and in the Transformer wait loop, so a thumbnail or
 * GIF already in progress runs to its end.
 */
package expo.modules.androidnativecamera

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaExtractor
import android.media.MediaFormat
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
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

/**
 * Clips, checks and shrinks an exercise video, then makes its JPEG thumbnail and preview GIF.
 * ExerciseVideoProcessingPolicy decides whether the clip is copied as it is or run through
 * Transformer.
 */
object ExerciseVideoProcessor {
  /**
   * With a jobId the outputs go to no-backup storage, where ExerciseUploadJobStore.prune cleans
   * them; without one, to the cache. onPhase is told of each step before it starts, and isCanceled
   * is checked between steps and while Transformer runs.
   */
  fun process(
    context: Context,
    videoUri: String,
    startSec: Double?,
    endSec: Double?,
    jobId: String? = null,
    onPhase: (String) -> Unit = {},
    isCanceled: () -> Boolean = { false },
  ): ProcessedExerciseVideo {
    Log.i(TAG, "processExerciseVideo:start uri=$videoUri startSec=$startSec endSec=$endSec")
    val sourceUri = videoUri.toUri()
    val inspection = inspect(context, sourceUri)
    // 0 when the duration is missing or unreadable; the code below treats 0 as unknown length.
    val sourceDurationMs = inspection.durationMs ?: 0L
    // Seconds become whole milliseconds; a null start means 0 and a negative one is raised to 0,
    // e.g. 2.5 s gives 2500 ms.
    val requestedStartMs = ((startSec ?: 0.0) * 1000.0).roundToInt().toLong().coerceAtLeast(0L)
    // A null end means the source's end; when the duration is unknown that is 0 ms, which the
    // clamp below lifts to start + 500.
    val requestedEndMs = ((endSec ?: (sourceDurationMs / 1000.0)) * 1000.0).roundToInt().toLong()
    // Without a known duration, the source is assumed to last at least as long as the longest
    // allowed clip.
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

    // The policy sees the clamped range, and the Transformer clip below uses the same start and
    // end.
    val decision = ExerciseVideoProcessingPolicy.decide(inspection, requestedStartMs, validEndMs)
    Log.i(TAG, "processExerciseVideo:decision mode=${decision.mode} reason=${decision.reason}")
    // This check runs before any output file is made, so a job canceled during inspection leaves
    // nothing on disk.
    checkCanceled(isCanceled)
    onPhase(PHASE_PROCESSING)
    // createTempFile gives each run a unique name, so concurrent jobs never write the same file.
    val processedVideo = createProcessedVideoFile(context, jobId)
    if (decision.usesDirectCopy) {
      copyToFile(context, sourceUri, processedVideo)
    } else {
      runTransformer(context, sourceUri, requestedStartMs, validEndMs, processedVideo, isCanceled)
    }
    // Catches an empty source that was copied, because copyToFile accepts zero bytes.
    requireNonEmptyFile(processedVideo, "processed video")
    Log.i(TAG, "processExerciseVideo:videoReady path=${processedVideo.absolutePath} size=${processedVideo.length()}")

    val processedUri = Uri.fromFile(processedVideo)
    // A direct copy holds the source's bytes, so its metadata and frames are read from the source.
    val mediaUri = if (decision.usesDirectCopy) sourceUri else processedUri
    // A transformed file is inspected again because scaling may have changed its dimensions.
    val mediaInspection = if (decision.usesDirectCopy) inspection else inspect(context, processedUri)
    // The clamped length is used only when the file reports no duration.
    val metadata = readMetadata(context, mediaUri, validEndMs - requestedStartMs)
    Log.i(TAG, "processExerciseVideo:metadata durationMs=${metadata.durationMs} width=${metadata.width} height=${metadata.height}")
    checkCanceled(isCanceled)
    onPhase(PHASE_THUMBNAIL)
    // The thumbnail and GIF helpers return null instead of throwing, so each failure becomes its
    // own coded error here.
    val thumbnailFile = createThumbnail(context, mediaUri, mediaInspection, jobId)
      ?: throw CodedException("E_THUMBNAIL_FAILED", "Device thumbnail generation failed", null)
    requireNonEmptyFile(thumbnailFile, "thumbnail")
    Log.i(TAG, "processExerciseVideo:thumbnailReady path=${thumbnailFile.absolutePath} size=${thumbnailFile.length()}")
    checkCanceled(isCanceled)
    onPhase(PHASE_PREVIEW)
    // For a transformed file this is the output's own length, so the GIF samples within the clip;
    // for a direct copy it is the whole source's length.
    val previewGifFile = createPreviewGif(context, mediaUri, metadata.durationMs, mediaInspection, jobId)
      ?: throw CodedException("E_PREVIEW_GIF_FAILED", "Device preview GIF generation failed", null)
    requireNonEmptyFile(previewGifFile, "preview GIF")
    Log.i(TAG, "processExerciseVideo:previewGifReady path=${previewGifFile.absolutePath} size=${previewGifFile.length()}")

    return ProcessedExerciseVideo(
      uri = processedUri.toString(),
      durationMs = metadata.durationMs,
      width = metadata.width,
      height = metadata.height,
      thumbnailUri = Uri.fromFile(thumbnailFile).toString(),
      previewGifUri = Uri.fromFile(previewGifFile).toString(),
    ).also {
      Log.i(TAG, "processExerciseVideo:complete")
    }
  }

  /**
   * Exports the source from startMs to endMs to outputFile, scaled to at most 1080 px wide, and
   * blocks the caller until it finishes. Transformer is built, started and canceled only on its
   * own HandlerThread, whose looper it is given. The caller waits on a latch in 100 ms slices, so
   * it can react to cancellation or to the 180 s deadline.
   */
  @OptIn(UnstableApi::class)
  private fun runTransformer(
    context: Context,
    sourceUri: Uri,
    startMs: Long,
    endMs: Long,
    outputFile: File,
    isCanceled: () -> Boolean,
  ) {
    val clippingConfiguration = MediaItem.ClippingConfiguration.Builder()
      .setStartPositionMs(startMs)
      .setEndPositionMs(endMs)
      .build()
    val mediaItem = MediaItem.Builder()
      .setUri(sourceUri)
      .setClippingConfiguration(clippingConfiguration)
      .build()
    // This is the stored width, not the rotated display size. It is 0 when unreadable, which keeps
    // scale at 1.
    val sourceMetadata = readMetadata(context, sourceUri, endMs - startMs)
    // E.g. a 1920-wide source gives 1080 / 1920 = 0.5625; a source 1080 px wide or narrower gives
    // 1.
    val scale = if (sourceMetadata.width > TARGET_VIDEO_WIDTH) {
      TARGET_VIDEO_WIDTH.toFloat() / sourceMetadata.width.toFloat()
    } else {
      1f
    }
    // A scale within 0.001 of 1 adds no effect, e.g. width 1081 gives 0.99907, so no scaling is
    // done.
    val videoEffects = if (scale < 0.999f) {
      listOf(ScaleAndRotateTransformation.Builder().setScale(scale, scale).build())
    } else {
      emptyList()
    }
    val editedItem = EditedMediaItem.Builder(mediaItem)
      .setEffects(Effects(emptyList(), videoEffects))
      .build()
    val composition = Composition.Builder(EditedMediaItemSequence.withAudioAndVideoFrom(listOf(editedItem))).build()
    // The latch is counted down once, by completion, by an error or by a failed start; failure
    // carries the error to the waiting thread.
    val latch = CountDownLatch(1)
    val failure = AtomicReference<Throwable?>(null)
    val handlerThread = HandlerThread("GymAppVideoTransformer").also { it.start() }
    // Assigned on the handler thread and read there again by the cancel post, so every use happens
    // on the same looper.
    var transformer: Transformer? = null
    val handler = Handler(handlerThread.looper)
    try {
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
          // An error while building or starting is handed to the waiting thread instead of being
          // lost on the handler thread.
          Log.e(TAG, "runTransformer:startFailed", error)
          failure.set(error)
          latch.countDown()
        }
      }
      // The deadline counts from the post, so a slow start also uses up the 180 s.
      val deadline = System.currentTimeMillis() + TRANSFORMER_TIMEOUT_MS
      // await returns true once the latch opens; each false return is one 100 ms poll.
      while (!latch.await(CANCEL_POLL_MS, TimeUnit.MILLISECONDS)) {
        val canceled = isCanceled()
        if (!canceled && System.currentTimeMillis() < deadline) continue
        // Cancel is posted rather than called so that it runs on the Transformer's looper;
        // quitSafely below still runs this already-queued task.
        handler.post {
          runCatching { transformer?.cancel() }
        }
        // When both hold, cancellation is reported instead of the timeout.
        if (canceled) throw CancellationException("Video processing was canceled")
        throw CodedException("E_VIDEO_PROCESS_TIMEOUT", "Device video processing timed out", null)
      }
      // Reached only after the latch opened; a stored failure came from onError or from a failed
      // start.
      failure.get()?.let { error ->
        throw CodedException("E_VIDEO_PROCESS_FAILED", error.localizedMessage ?: "Video processing failed", error)
      }
    } finally {
      // Ends the looper thread on every path, after the tasks already posted have run.
      handlerThread.quitSafely()
    }
    // A completed export with no file still counts as a failure.
    if (!outputFile.exists() || outputFile.length() <= 0L) {
      throw CodedException("E_VIDEO_PROCESS_FAILED", "Video processing produced no output", null)
    }
  }

  /**
   * Takes the sync frame nearest 0.8 s, falling back to 0 s, corrects its rotation, caps it at 480
   * px wide and writes it as a JPEG at quality 82. Returns null on any exception or when no frame
   * exists; the retriever is released either way.
   */
  private fun createThumbnail(context: Context, uri: Uri, inspection: ExerciseVideoInspection, jobId: String?): File? {
    Log.i(TAG, "createThumbnail:start")
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(context, uri)
      val frame = retriever.getFrameAtTime(800_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        ?: retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        ?: return null
      // correctRotation recycles frame whenever it returns a new bitmap, so only bitmap is used
      // after this line.
      val bitmap = correctRotation(frame, inspection)
      val scaled = scaleBitmapToWidth(bitmap, 480)
      val file = createTemporaryImageFile(context, jobId, "exercise_thumb_", ".jpg")
      file.outputStream().use { output ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 82, output)
      }
      // scaleBitmapToWidth returns its input when that is already narrow enough, so only a
      // distinct copy is recycled here.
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

  /**
   * Samples up to ten sync frames, rotates them and shrinks them to at most 320 px wide, then
   * encodes each one for 500 ms at the first frame's size. Returns null on an exception or when
   * every grab fails.
   */
  private fun createPreviewGif(
    context: Context,
    uri: Uri,
    durationMs: Long,
    inspection: ExerciseVideoInspection,
    jobId: String?,
  ): File? {
    Log.i(TAG, "createPreviewGif:start durationMs=$durationMs")
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(context, uri)
      // A zero or negative duration becomes 1 ms so the interval and time cap below stay positive.
      val safeDurationMs = durationMs.coerceAtLeast(1L)
      val frameCount = 10
      // The interval is a tenth of the clip, held between 1 and 500 ms. For example, 3000 ms gives
      // 300 ms, so frames are taken at 0, 300 and on up to 2700 ms, while 20 s gives 500 ms and
      // covers only the first 4.5 s.
      val frameIntervalMs = minOf(500L, maxOf(1L, safeDurationMs / frameCount))
      // Times are capped at the last millisecond, e.g. a 5 ms clip samples 0 to 4 ms and then 4 ms
      // five more times. Frames the retriever cannot supply are dropped.
      val frames = (0 until frameCount).mapNotNull { index ->
        val timeUs = minOf(index * frameIntervalMs, safeDurationMs - 1L) * 1000L
        retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
          ?.let { correctRotation(it, inspection) }
          ?.let { frame ->
            scaleBitmapToWidth(frame, 320).also { scaled ->
              if (scaled != frame) {
                frame.recycle()
              }
            }
          }
      }
      if (frames.isEmpty()) return null

      // Later frames of another size are stretched to this size, and each stretched copy is
      // recycled right after encoding.
      val width = frames[0].width
      val height = frames[0].height
      val file = createTemporaryImageFile(context, jobId, "exercise_preview_", ".gif")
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

  /**
   * The same check serves all three outputs; a missing file and an empty one give the same code.
   */
  private fun requireNonEmptyFile(file: File, label: String) {
    if (!file.exists() || file.length() <= 0L) {
      throw CodedException("E_GENERATED_FILE_MISSING", "Generated $label is missing or empty", null)
    }
  }

  // Rows of RGB pixels with the alpha channel stripped, as the GIF encoder expects.
  private fun bitmapToRgbRows(bitmap: Bitmap): Array<IntArray> {
    // getPixels fills row-major ARGB ints with a stride equal to the width, so row r starts at
    // index r * width.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return Array(bitmap.height) { row ->
      IntArray(bitmap.width) { column ->
        pixels[row * bitmap.width + column] and 0x00FFFFFF
      }
    }
  }

  /**
   * Keeps the aspect ratio, e.g. 1080x1920 with a maximum of 480 gives 480x853; the height is at
   * least 1.
   */
  private fun scaleBitmapToWidth(bitmap: Bitmap, maxWidth: Int): Bitmap {
    if (bitmap.width <= maxWidth) return bitmap
    val targetHeight = (bitmap.height.toFloat() / bitmap.width.toFloat() * maxWidth).roundToInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bitmap, maxWidth, targetHeight, true)
  }

  /**
   * A missing or unparsable duration falls back to fallbackDurationMs, and width and height fall
   * back to 0; any exception gives all three fallbacks.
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


  private fun createProcessedVideoFile(context: Context, jobId: String?): File =
    outputDirectory(context, jobId, "android-native-camera-processed")
      .let { File.createTempFile("processed_video_", ".mp4", it) }

  private fun createTemporaryImageFile(context: Context, jobId: String?, prefix: String, suffix: String): File =
    outputDirectory(context, jobId, "android-native-camera-media")
      .let { File.createTempFile(prefix, suffix, it) }

  /**
   * With a jobId, videos and images share JOB_MEDIA_FOLDER and cacheFolder is ignored. The result
   * of mkdirs is not checked, so a folder that cannot be created shows up as an IOException from
   * createTempFile.
   */
  private fun outputDirectory(context: Context, jobId: String?, cacheFolder: String): File =
    (if (jobId != null) File(context.noBackupFilesDir, JOB_MEDIA_FOLDER) else File(context.cacheDir, cacheFolder))
      .also { it.mkdirs() }

  /**
   * A null stream from the resolver becomes a coded error; read and write errors propagate as
   * IOException.
   */
  private fun copyToFile(context: Context, sourceUri: Uri, outputFile: File) {
    context.contentResolver.openInputStream(sourceUri)?.use { input ->
      outputFile.outputStream().use { output -> input.copyTo(output) }
    } ?: throw CodedException("E_VIDEO_PROCESS_FAILED", "Video source could not be opened", null)
  }

  /**
   * Throws the same java.util.concurrent.CancellationException type as the Transformer wait does
   * on cancel.
   */
  private fun checkCanceled(isCanceled: () -> Boolean) {
    if (isCanceled()) throw CancellationException("Video processing was canceled")
  }

  /** Turns a frame by ExerciseVideoProcessingPolicy.frameRotationCorrection. */
  private fun correctRotation(frame: Bitmap, inspection: ExerciseVideoInspection): Bitmap {
    val degrees = ExerciseVideoProcessingPolicy.frameRotationCorrection(inspection, frame.width, frame.height)
    // Returning the same instance lets callers compare identity before recycling.
    if (degrees == 0) return frame
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    // The source frame is recycled once rotated, so callers must use only the return value.
    return Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true).also { frame.recycle() }
  }

  /** Reads what the policy checks; every value that cannot be read stays null or false. */
  private fun inspect(context: Context, uri: Uri): ExerciseVideoInspection {
    val retriever = MediaMetadataRetriever()
    // Only keys the retriever reports are kept, so a non-empty map means at least one value was
    // read.
    val metadata = try {
      retriever.setDataSource(context, uri)
      METADATA_KEYS.associateWith { retriever.extractMetadata(it) }.filterValues { it != null }
    } catch (_: Exception) {
      emptyMap()
    } finally {
      runCatching { retriever.release() }
    }
    val extractor = MediaExtractor()
    // Any failure leaves an empty list; values from the retriever and the extractor are merged
    // below.
    val formats = try {
      extractor.setDataSource(context, uri, null)
      (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
    } catch (_: Exception) {
      emptyList()
    } finally {
      runCatching { extractor.release() }
    }
    val mimes = formats.mapNotNull { it.getString(MediaFormat.KEY_MIME) }
    val video = formats.firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
    // For every field both sources carry, the retriever's value is used first and the track
    // format's only when it is missing.
    val transfer = metadata[MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER]?.toIntOrNull()
      ?: video?.intOrNull(MediaFormat.KEY_COLOR_TRANSFER)
    return ExerciseVideoInspection(
      durationMs = metadata[MediaMetadataRetriever.METADATA_KEY_DURATION]?.toLongOrNull(),
      encodedWidth = metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH]?.toIntOrNull()
        ?: video?.intOrNull(MediaFormat.KEY_WIDTH),
      encodedHeight = metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT]?.toIntOrNull()
        ?: video?.intOrNull(MediaFormat.KEY_HEIGHT),
      rotationDegrees = metadata[MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION]?.toIntOrNull()
        ?: video?.intOrNull(MediaFormat.KEY_ROTATION),
      containerMime = metadata[MediaMetadataRetriever.METADATA_KEY_MIMETYPE],
      videoMime = video?.getString(MediaFormat.KEY_MIME),
      audioMimes = mimes.filter { it.startsWith("audio/") },
      metadataReadable = metadata.isNotEmpty() || formats.isNotEmpty(),
      colorTransferKnown = transfer != null,
      trustedSdrSource = isAppCameraClip(context, uri),
      explicitHdr = transfer == MediaFormat.COLOR_TRANSFER_ST2084 || transfer == MediaFormat.COLOR_TRANSFER_HLG,
      bitrate = metadata[MediaMetadataRetriever.METADATA_KEY_BITRATE]?.toIntOrNull()
        ?: video?.intOrNull(MediaFormat.KEY_BIT_RATE),
      frameRate = video?.takeIf { it.containsKey(MediaFormat.KEY_FRAME_RATE) }?.getNumber(MediaFormat.KEY_FRAME_RATE)?.toFloat(),
      fileSizeBytes = runCatching {
        // File URIs are measured directly, other URIs through an asset descriptor; an unknown
        // length of -1 and a null path both end as null.
        if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path!!).length()
        else context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
      }.getOrNull()?.takeIf { it >= 0L },
    )
  }

  /**
   * A value of the wrong type under the key gives null instead of throwing.
   */
  private fun MediaFormat.intOrNull(key: String): Int? =
    if (containsKey(key)) runCatching { getInteger(key) }.getOrNull() else null

  // Clips that the app's own camera recorded: gym_camera_* in the cache, or staged by the upload
  // store as camera_*.
  private fun isAppCameraClip(context: Context, uri: Uri): Boolean {
    if (uri.scheme != ContentResolver.SCHEME_FILE) return false
    // canonicalFile resolves relative parts and symlinks, so the parent matches the canonical
    // folders below.
    val file = File(uri.path ?: return false).canonicalFile
    return (file.parentFile == File(context.cacheDir, "android-native-camera").canonicalFile && file.name.startsWith("gym_camera_")) ||
      (file.parentFile == File(context.noBackupFilesDir, "exercise-upload-sources").canonicalFile && file.name.startsWith("camera_"))
  }

  private const val TAG = "GymAppVideo"
  private const val TARGET_VIDEO_WIDTH = 1080
  /**
   * Clip length bounds in milliseconds, used by the clamp in process.
   */
  private const val MIN_EXERCISE_VIDEO_MS = 500L
  private const val MAX_EXERCISE_VIDEO_MS = 60_000L
  /**
   * Budget for one export, checked every CANCEL_POLL_MS while waiting.
   */
  private const val TRANSFORMER_TIMEOUT_MS = 180_000L
  private const val CANCEL_POLL_MS = 100L
  private const val JOB_MEDIA_FOLDER = "exercise-upload-media"
  private val METADATA_KEYS = listOf(
    MediaMetadataRetriever.METADATA_KEY_DURATION,
    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
    MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
    MediaMetadataRetriever.METADATA_KEY_BITRATE,
    MediaMetadataRetriever.METADATA_KEY_COLOR_TRANSFER,
  )
}
