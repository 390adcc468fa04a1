/*
 * Holds one exercise video upload job: a source video clipped to startSec through endSec, its
 * upload, status and cancel endpoints, its progress, and the URIs of its results. toJson and
 * fromJson round-trip the full record, token included, while toResponseMap builds a map that
 * leaves the token out.
 */
package expo.modules.androidnativecamera

import org.json.JSONObject

data class ExerciseUploadJob(
  val id: String,
  val name: String,
  val sourceUri: String,
  val startSec: Double,
  val endSec: Double,
  val uploadUrl: String,
  val statusUrl: String,
  val cancelUrl: String,
  val uploadToken: String,
  val status: String,
  val phase: String,
  val progress: Int,
  val error: String,
  val exerciseId: String?,
  val processedUri: String?,
  val thumbnailUri: String?,
  val previewGifUri: String?,
  val createdAt: Long,
  val updatedAt: Long
) {
  /**
   * Unlike toJson, this leaves out uploadToken and turns the Long timestamps into Double; null
   * fields stay in the map as null values.
   */
  fun toResponseMap(): Map<String, Any?> = mapOf(
    "id" to id,
    "name" to name,
    "sourceUri" to sourceUri,
    "startSec" to startSec,
    "endSec" to endSec,
    "uploadUrl" to uploadUrl,
    "statusUrl" to statusUrl,
    "cancelUrl" to cancelUrl,
    "status" to status,
    "phase" to phase,
    "progress" to progress,
    "error" to error,
    "exerciseId" to exerciseId,
    "processedUri" to processedUri,
    "thumbnailUri" to thumbnailUri,
    "previewGifUri" to previewGifUri,
    "createdAt" to createdAt.toDouble(),
    "updatedAt" to updatedAt.toDouble()
  )

  /**
   * Writes every field, uploadToken included, so fromJson can rebuild the job. JSONObject.put with
   * a null value removes the key, so a null exerciseId or result URI is simply absent from the
   * output.
   */
  fun toJson(): JSONObject = JSONObject().apply {
    put("id", id)
    put("name", name)
    put("sourceUri", sourceUri)
    put("startSec", startSec)
    put("endSec", endSec)
    put("uploadUrl", uploadUrl)
    put("statusUrl", statusUrl)
    put("cancelUrl", cancelUrl)
    put("uploadToken", uploadToken)
    put("status", status)
    put("phase", phase)
    put("progress", progress)
    put("error", error)
    put("exerciseId", exerciseId)
    put("processedUri", processedUri)
    put("thumbnailUri", thumbnailUri)
    put("previewGifUri", previewGifUri)
    put("createdAt", createdAt)
    put("updatedAt", updatedAt)
  }

  companion object {
    /**
     * id, sourceUri, uploadUrl and uploadToken are read with getString and throw JSONException
     * when missing. Other fields fall back to defaults: a record without endSec gets 60.0, one
     * without status reads as pending, and missing timestamps become the current time at load.
     */
    fun fromJson(json: JSONObject): ExerciseUploadJob = ExerciseUploadJob(
      id = json.getString("id"),
      name = json.optString("name", "Exercise video"),
      sourceUri = json.getString("sourceUri"),
      startSec = json.optDouble("startSec", 0.0),
      endSec = json.optDouble("endSec", 60.0),
      uploadUrl = json.getString("uploadUrl"),
      statusUrl = json.optString("statusUrl", ""),
      cancelUrl = json.optString("cancelUrl", ""),
      uploadToken = json.getString("uploadToken"),
      status = json.optString("status", "pending"),
      phase = json.optString("phase", "queued"),
      progress = json.optInt("progress", 0),
      error = json.optString("error", ""),
      exerciseId = json.optNullableString("exerciseId"),
      processedUri = json.optNullableString("processedUri"),
      thumbnailUri = json.optNullableString("thumbnailUri"),
      previewGifUri = json.optNullableString("previewGifUri"),
      createdAt = json.optLong("createdAt", System.currentTimeMillis()),
      updatedAt = json.optLong("updatedAt", System.currentTimeMillis())
    )
  }
}
