/*
 * Decides whether a video can be copied unchanged or must be transformed, using ordered checks on
 * an inspection and the requested trim range. It also computes a rotation correction for decoded
 * frames whose orientation does not match the metadata.
 */
package expo.modules.androidnativecamera

import android.media.MediaFormat
import kotlin.math.abs

object ExerciseVideoProcessingPolicy {
  const val MAX_VIDEO_MS: Long = 60_000L
  const val MIN_VIDEO_MS: Long = 500L
  const val TARGET_DISPLAY_WIDTH = 1080
  const val TRIM_TOLERANCE_MS: Long = 250L

  private val MP4_CONTAINER_MIMES = setOf("video/mp4", "application/mp4")
  private val AVC_VIDEO_MIMES = setOf(MediaFormat.MIMETYPE_VIDEO_AVC, "video/h264")
  private val AAC_AUDIO_MIMES = setOf(MediaFormat.MIMETYPE_AUDIO_AAC, "audio/aac")

  fun decide(
    inspection: ExerciseVideoInspection,
    startMs: Long,
    endMs: Long,
    maxDurationMs: Long = MAX_VIDEO_MS,
    targetDisplayWidth: Int = TARGET_DISPLAY_WIDTH,
  ): ExerciseVideoProcessingDecision {
    // The checks run in a fixed order and the first failure returns at once. Its reason therefore
    // names the earliest problem found.
    if (!inspection.metadataReadable) return transform("metadata-unreadable")

    val duration = inspection.durationMs?.takeIf { it > 0L }
      ?: return transform("duration-missing")
    if (duration < MIN_VIDEO_MS) return transform("duration-too-short")
    // Durations up to 250 ms past the limit still pass. With the defaults, 60,250 ms passes and
    // 60,251 ms is sent to transform.
    if (duration > maxDurationMs + TRIM_TOLERANCE_MS) return transform("duration-too-long")
    if (startMs > TRIM_TOLERANCE_MS) return transform("trimmed-start")
    // The trim must cover the whole clip within tolerance. For example, with a duration of 10,000,
    // start 0 and end 9,800 pass (off by 200), but end 9,700 fails (off by 300).
    if (endMs <= startMs || abs(endMs - duration) > TRIM_TOLERANCE_MS) {
      return transform("trimmed-end")
    }

    val displayWidth = inspection.displayWidth
      ?: return transform("dimensions-missing")
    if (displayWidth > targetDisplayWidth) return transform("display-width-too-large")

    val container = inspection.containerMime?.lowercase()?.trim()
      ?: return transform("container-missing")
    if (container !in MP4_CONTAINER_MIMES) return transform("container-unsupported")

    val videoCodec = inspection.videoMime?.lowercase()?.trim()
      ?: return transform("video-codec-missing")
    if (videoCodec !in AVC_VIDEO_MIMES) return transform("video-codec-unsupported")
    // An empty audio list passes this check, so a silent clip can still be copied.
    if (inspection.audioMimes.any { it.lowercase().trim() !in AAC_AUDIO_MIMES }) {
      return transform("audio-codec-unsupported")
    }

    if (inspection.explicitHdr) return transform("hdr-video")
    // An unknown color transfer is accepted only when the source is flagged as trusted SDR.
    if (!inspection.colorTransferKnown && !inspection.trustedSdrSource) {
      return transform("color-transfer-unknown")
    }
    // A null file size counts as empty and forces a transform.
    if ((inspection.fileSizeBytes ?: 0L) <= 0L) return transform("file-empty")

    return ExerciseVideoProcessingDecision(
      mode = ExerciseVideoProcessingMode.DIRECT_COPY,
      reason = "already-compatible",
    )
  }

  private fun transform(reason: String) = ExerciseVideoProcessingDecision(
    mode = ExerciseVideoProcessingMode.TRANSFORM,
    reason = reason,
  )

  // Returns the metadata rotation only when decoded frames still have the encoded
  // orientation, i.e. the rotation was not applied to them yet.
  fun frameRotationCorrection(
    inspection: ExerciseVideoInspection,
    frameWidth: Int,
    frameHeight: Int,
  ): Int {
    val metadataRotation = inspection.rotationDegrees ?: return 0
    // Only quarter turns change orientation, so 0, 180 and any other value return 0.
    if (metadataRotation != 90 && metadataRotation != 270) return 0
    val displayWidth = inspection.displayWidth ?: return 0
    val displayHeight = inspection.displayHeight ?: return 0
    val encodedWidth = inspection.encodedWidth ?: return 0
    val encodedHeight = inspection.encodedHeight ?: return 0
    val displayIsLandscape = displayWidth >= displayHeight
    val frameIsLandscape = frameWidth >= frameHeight
    val encodedIsLandscape = encodedWidth >= encodedHeight
    // A correction applies only when the encoded and display orientations differ and the frame
    // still matches the encoded one. For example, encoded 1920x1080 at 90 displays as 1080x1920: a
    // 1920x1080 frame returns 90, and a 1080x1920 frame returns 0.
    if (frameIsLandscape == displayIsLandscape || encodedIsLandscape == displayIsLandscape) return 0
    return metadataRotation
  }
}
