@file:JvmName("ExerciseUploadJobStoreKt")

package expo.modules.androidnativecamera

import org.json.JSONObject

/**
 * These status strings are persisted in job JSON; resumable picks only pending and running.
 */
const val STATUS_PENDING = "pending"
const val STATUS_RUNNING = "running"
const val STATUS_FAILED = "failed"
const val STATUS_CANCELED = "canceled"
const val STATUS_COMPLETED = "completed"

const val PHASE_QUEUED = "queued"
const val PHASE_PREVIEW = "preview"
const val PHASE_PROCESSING = "processing"
const val PHASE_THUMBNAIL = "thumbnail"
const val PHASE_UPLOADING = "uploading"
const val PHASE_ACCEPTED = "accepted"

// Returns the value for key, or null when it is missing, JSON null or blank.
internal fun JSONObject.optNullableString(key: String): String? {
  if (has(key) && !isNull(key)) {
    // has and isNull are checked first, so optString returns the stored value's text.
    val value = optString(key)
    if (value.isNotBlank()) {
      return value
    }
  }
  return null
}
