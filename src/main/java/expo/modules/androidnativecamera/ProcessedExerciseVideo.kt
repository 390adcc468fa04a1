/*
 * Holds a video's uri, duration, pixel size, thumbnail uri and GIF preview uri; toResponseMap
 * copies them into a map keyed by property name.
 */
package expo.modules.androidnativecamera

data class ProcessedExerciseVideo(
    val uri: String,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val thumbnailUri: String,
    val previewGifUri: String
) {
    fun toResponseMap(): Map<String, Any> = mapOf(
        "uri" to uri,
        "durationMs" to durationMs,
        "width" to width,
        "height" to height,
        "thumbnailUri" to thumbnailUri,
        "previewGifUri" to previewGifUri
    )
}
