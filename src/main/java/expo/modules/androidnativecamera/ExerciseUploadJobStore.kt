/*
 * Keeps a saved list of exercise video upload jobs as one JSON array in private SharedPreferences,
 * and copies each job's source video into a no-backup directory before the job is recorded. Every
 * read or write loads the whole array, changes it in memory and writes all of it back. The
 * synchronized methods keep these load-and-write cycles from overlapping within the process.
 * create stages the source and then saves the job, update rewrites one stored job, and prune drops
 * old jobs that are not running and then deletes staged files that no kept job points to.
 */
package expo.modules.androidnativecamera

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import org.json.JSONArray

internal object ExerciseUploadJobStore {
  private const val PREFS = "gymapp_exercise_upload_jobs"
  private const val KEY_JOBS = "jobs"
  private const val SOURCE_COPY_BUFFER_BYTES = 128 * 1024

  @Synchronized
  fun create(context: Context, config: Map<String, Any?>): ExerciseUploadJob {
    val now = System.currentTimeMillis()
    // A missing or blank id gets a random UUID. The same id also names the staged file, so a
    // repeated id replaces that job's earlier copy.
    val jobId = config["id"]?.toString().orEmpty().ifBlank { UUID.randomUUID().toString() }
    // The stored sourceUri is the staged copy's file URI, not the caller's URI.
    val safeSourceUri = stageSource(context, jobId, requiredString(config, "sourceUri"))
    val job = ExerciseUploadJob(
      id = jobId,
      name = requiredString(config, "name"),
      sourceUri = safeSourceUri,
      startSec = (config["startSec"] as? Number)?.toDouble() ?: 0.0,
      endSec = (config["endSec"] as? Number)?.toDouble() ?: 60.0,
      uploadUrl = requiredString(config, "uploadUrl"),
      statusUrl = config["statusUrl"]?.toString().orEmpty(),
      cancelUrl = config["cancelUrl"]?.toString().orEmpty(),
      uploadToken = requiredString(config, "uploadToken"),
      status = STATUS_PENDING,
      phase = PHASE_QUEUED,
      progress = 0,
      error = "",
      exerciseId = null,
      null,
      null,
      null,
      createdAt = now,
      updatedAt = now,
    )
    save(context, job)
    return job
  }

  @Synchronized
  fun list(context: Context): List<ExerciseUploadJob> {
    // Jobs are ordered newest first by createdAt.
    return readAll(context).values.sortedByDescending { it.createdAt }
  }

  @Synchronized
  fun get(context: Context, id: String): ExerciseUploadJob? {
    return readAll(context)[id]
  }

  @Synchronized
  fun save(context: Context, job: ExerciseUploadJob): ExerciseUploadJob {
    val jobs = readAll(context).toMutableMap()
    // Any stored job with the same id is replaced, and updatedAt is stamped with the current time.
    jobs[job.id] = job.copy(updatedAt = System.currentTimeMillis())
    writeAll(context, jobs.values)
    return jobs.getValue(job.id)
  }

  @Synchronized
  fun update(
    context: Context,
    id: String,
    transform: (ExerciseUploadJob) -> ExerciseUploadJob,
  ): ExerciseUploadJob? {
    val jobs = readAll(context).toMutableMap()
    // An unknown id returns null and nothing is written.
    val current = jobs[id] ?: return null
    val updated = transform(current).copy(updatedAt = System.currentTimeMillis())
    jobs[id] = updated
    writeAll(context, jobs.values)
    return updated
  }

  /**
   * Only the progress fields and processedUri are reset. Other fields are kept. The old processed
   * file then has no reference and can be deleted by prune.
   */
  fun prepareRetry(context: Context, id: String): ExerciseUploadJob? {
    return update(context, id) { job ->
      job.copy(
        status = STATUS_PENDING,
        phase = PHASE_QUEUED,
        progress = 0,
        error = "",
        processedUri = null,
      )
    }
  }

  fun resumable(context: Context): List<ExerciseUploadJob> {
    return list(context).filter {
      it.status == STATUS_PENDING || it.status == STATUS_RUNNING
    }
  }

  @Synchronized
  fun prune(context: Context) {
    // The cutoff is 7 days ago: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms before now.
    val cutoff = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L
    // Running jobs are kept at any age. Every other status is dropped once updatedAt is older than
    // the cutoff.
    val jobs = list(context).filter {
      it.status == STATUS_RUNNING || it.updatedAt >= cutoff
    }
    writeAll(context, jobs)
    // A file is deleted only when it is older than the cutoff and also absent from the kept URIs.
    // Both sides use Uri.fromFile strings, the same form stageSource stores.
    pruneUnreferencedFiles(
      File(context.noBackupFilesDir, "exercise-upload-sources"),
      jobs.map { it.sourceUri }.toSet(),
      cutoff,
    )
    pruneUnreferencedFiles(
      File(context.noBackupFilesDir, "exercise-upload-media"),
      jobs.mapNotNull { it.processedUri }.toSet(),
      cutoff,
    )
  }

  private fun stageSource(context: Context, jobId: String, sourceUri: String): String {
    val source = Uri.parse(sourceUri)
    val sourceDirectory = File(context.noBackupFilesDir, "exercise-upload-sources").apply { mkdirs() }
    val isAlreadyStaged = source.scheme == "file" &&
      runCatching {
        // A file URI whose canonical parent is the staging directory is returned unchanged,
        // without copying.
        File(source.path ?: return@runCatching false).canonicalFile.parentFile ==
          sourceDirectory.canonicalFile
      }.getOrDefault(false)
    if (isAlreadyStaged) return source.toString()

    val isExpiringCameraClip = source.scheme == "file" &&
      runCatching {
        val sourceFile = File(source.path ?: return@runCatching false).canonicalFile
        // A matching camera clip only changes the file prefix to "camera". It is still copied like
        // any other source.
        sourceFile.parentFile == File(context.cacheDir, "android-native-camera").canonicalFile &&
          sourceFile.name.startsWith("gym_camera_")
      }.getOrDefault(false)
    // For example, "a/b c" becomes "a_b_c", so the target name cannot leave the staging directory.
    val safeJobId = jobId.replace(Regex("[^A-Za-z0-9._-]"), "_")
    val prefix = if (isExpiringCameraClip) "camera" else "source"
    val target = File(sourceDirectory, "${prefix}_$safeJobId.mp4")
    // Copy into a hidden temporary file first and rename it only once the copy is complete.
    val temporary = File(sourceDirectory, ".${target.name}.part")
    // This removes leftovers from an earlier attempt with the same job id.
    temporary.delete()
    target.delete()
    try {
      context.contentResolver.openInputStream(source)
        ?.let { BufferedInputStream(it) }
        ?.use { input ->
          FileOutputStream(temporary).use { fileOutput ->
            BufferedOutputStream(fileOutput).use { output ->
              input.copyTo(output, SOURCE_COPY_BUFFER_BYTES)
              output.flush()
              // Syncing the descriptor pushes the bytes to storage before the rename makes the
              // file visible.
              fileOutput.fd.sync()
            }
          }
        }
        ?: throw IllegalArgumentException("Exercise video source could not be opened")
      // An empty copy counts as a failure, the same as a failed rename.
      if (temporary.length() <= 0L || !temporary.renameTo(target)) {
        throw IllegalStateException("Exercise video source could not be staged")
      }
      return Uri.fromFile(target).toString()
    } catch (error: Throwable) {
      // On any failure both files are removed before the error is rethrown.
      temporary.delete()
      target.delete()
      throw error
    }
  }

  private fun pruneUnreferencedFiles(directory: File, referencedUris: Set<String>, cutoff: Long) {
    // listFiles returns null for a missing directory, and then nothing is deleted.
    directory.listFiles()?.forEach { file ->
      if (file.lastModified() < cutoff && Uri.fromFile(file).toString() !in referencedUris) {
        file.delete()
      }
    }
  }

  private fun readAll(context: Context): Map<String, ExerciseUploadJob> {
    val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_JOBS, "[]") ?: "[]"
    return try {
      val array = JSONArray(raw)
      (0 until array.length())
        .map { ExerciseUploadJob.fromJson(array.getJSONObject(it)) }
        .associateBy { it.id }
    } catch (_: Throwable) {
      // One unreadable entry makes the whole store read as empty, and the next write stores only
      // the jobs passed to it.
      emptyMap()
    }
  }

  private fun writeAll(
    context: Context,
    jobs: Collection<ExerciseUploadJob>,
  ) {
    val array = JSONArray()
    jobs.forEach { array.put(it.toJson()) }
    // commit writes synchronously, so the caller waits until the array is saved.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_JOBS, array.toString())
      .commit()
  }

  private fun requiredString(config: Map<String, Any?>, key: String): String {
    // Non-string values are converted with toString. Missing, null and blank values all throw,
    // naming the key.
    return config[key]?.toString()?.takeIf { it.isNotBlank() }
      ?: throw IllegalArgumentException("Missing upload job field: $key")
  }
}
