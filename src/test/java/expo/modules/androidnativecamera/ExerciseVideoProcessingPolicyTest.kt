/*
 * Checks ExerciseVideoProcessingPolicy.decide, which gives a mode and a reason string for a clip
 * inspection and a trim range, and checks frameRotationCorrection. Every case starts from one
 * fully compatible inspection and changes a field or two, so each expected reason names the check
 * that the change trips.
 */
package expo.modules.androidnativecamera

import org.junit.Assert.assertEquals
import org.junit.Test

class ExerciseVideoProcessingPolicyTest {
  /**
   * Encoded as 1920x1080 with 90 degrees of rotation, so it displays as 1080x1920 portrait.
   */
  private val compatible = ExerciseVideoInspection(
    durationMs = 10_000L, encodedWidth = 1920, encodedHeight = 1080, rotationDegrees = 90,
    containerMime = "video/mp4", videoMime = "video/avc", audioMimes = listOf("audio/mp4a-latm"),
    metadataReadable = true, colorTransferKnown = true, trustedSdrSource = false, explicitHdr = false,
    bitrate = 8_000_000, frameRate = 30f, fileSizeBytes = 1_000L,
  )

  private fun reason(inspection: ExerciseVideoInspection, startMs: Long = 0L, endMs: Long = 10_000L) =
    ExerciseVideoProcessingPolicy.decide(inspection, startMs, endMs).reason

  @Test
  fun onlyAFullyCompatibleClipIsCopiedDirectly() {
    // An end 100 ms past the 10 000 ms duration still counts as untrimmed and still allows a
    // direct copy.
    val decision = ExerciseVideoProcessingPolicy.decide(compatible, 0L, 10_100L)
    assertEquals(ExerciseVideoProcessingMode.DIRECT_COPY, decision.mode)
    assertEquals("metadata-unreadable", reason(compatible.copy(metadataReadable = false)))
  }

  @Test
  fun durationAndTrimChecks() {
    assertEquals("duration-too-short", reason(compatible.copy(durationMs = 400L), endMs = 400L))
    assertEquals("duration-too-long", reason(compatible.copy(durationMs = 61_000L), endMs = 61_000L))
    assertEquals("trimmed-start", reason(compatible, startMs = 300L))
    assertEquals("trimmed-end", reason(compatible, endMs = 9_000L))
  }

  @Test
  fun dimensionContainerAndCodecChecks() {
    // Without rotation the clip displays 1920 px wide, which fails the width check.
    assertEquals("display-width-too-large", reason(compatible.copy(rotationDegrees = 0)))
    // With a 45-degree rotation the policy reports no usable dimensions instead of a size failure.
    assertEquals("dimensions-missing", reason(compatible.copy(rotationDegrees = 45)))
    assertEquals("container-unsupported", reason(compatible.copy(containerMime = "video/webm")))
    assertEquals("video-codec-unsupported", reason(compatible.copy(videoMime = "video/hevc")))
    assertEquals("audio-codec-unsupported", reason(compatible.copy(audioMimes = listOf("audio/opus"))))
  }

  @Test
  fun colourAndFileSizeChecks() {
    assertEquals("hdr-video", reason(compatible.copy(explicitHdr = true)))
    assertEquals("color-transfer-unknown", reason(compatible.copy(colorTransferKnown = false)))
    // A trusted SDR source gets past the unknown colour transfer, so the missing file size is the
    // check that fails.
    assertEquals("file-empty", reason(compatible.copy(colorTransferKnown = false, trustedSdrSource = true, fileSizeBytes = null)))
  }

  @Test
  fun framesStillInTheEncodedOrientationAreTurnedByTheMetadataRotation() {
    // Frames still at 1920x1080 are in the encoded orientation and get the metadata's 90 degrees;
    // frames already at 1080x1920 get none.
    assertEquals(90, ExerciseVideoProcessingPolicy.frameRotationCorrection(compatible, 1920, 1080))
    assertEquals(0, ExerciseVideoProcessingPolicy.frameRotationCorrection(compatible, 1080, 1920))
    assertEquals(0, ExerciseVideoProcessingPolicy.frameRotationCorrection(compatible.copy(rotationDegrees = 180), 1920, 1080))
  }
}
