/*
 * Holds facts read from a recorded video and derives its on-screen size from the encoded size and
 * rotation. Quarter turns swap width and height, and half turns keep them.
 */
package expo.modules.androidnativecamera

data class ExerciseVideoInspection(
  val durationMs: Long?,
  val encodedWidth: Int?,
  val encodedHeight: Int?,
  val rotationDegrees: Int?,
  val containerMime: String?,
  val videoMime: String?,
  val audioMimes: List<String>,
  val metadataReadable: Boolean,
  val colorTransferKnown: Boolean,
  val trustedSdrSource: Boolean,
  val explicitHdr: Boolean,
  val bitrate: Int?,
  val frameRate: Float?,
  val fileSizeBytes: Long?,
) {
  val displayWidth: Int? get() = displayDimensions()?.first
  val displayHeight: Int? get() = displayDimensions()?.second

  private fun displayDimensions(): Pair<Int, Int>? {
    // A missing or nonpositive size gives null for both display values. So does a rotation outside
    // 0, 90, 180 and 270, including null. For example, 1920x1080 at 90 gives 1080x1920.
    val width = encodedWidth?.takeIf { it > 0 } ?: return null
    val height = encodedHeight?.takeIf { it > 0 } ?: return null
    return when (rotationDegrees) {
      0, 180 -> width to height
      90, 270 -> height to width
      else -> null
    }
  }
}
