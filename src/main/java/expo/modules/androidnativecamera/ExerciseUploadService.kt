/*
 * Runs exercise video jobs inside a foreground service. Each start request loads a stored job,
 * makes or reuses a processed video, thumbnail and preview GIF, then sends all three in one
 * multipart POST and records the returned id. Job state lives in ExerciseUploadJobStore, and
 * progress writes go through update, which also refreshes the job's notification and stops on a
 * stored "canceled" status. Jobs run side by side on an IO scope, tracked by id in activeJobs.
 * When the last one ends or is canceled, the service detaches its notification and stops with the
 * newest start id.
 */
package expo.modules.androidnativecamera

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class ExerciseUploadService : Service() {
	/**
	 * SupervisorJob keeps one job's failure from canceling its siblings. onDestroy cancels the
	 * whole scope, which sends every running job into runJob's cancellation branch.
	 */
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	/**
	 * Holds the running coroutine for each job id. Entries are removed by the coroutine itself
	 * when it finishes, or by cancelJob.
	 */
	private val activeJobs = ConcurrentHashMap<String, Job>()
	// The newest start request's id: stopping with it leaves the service running when a later
	// request has come in meanwhile.
	@Volatile private var lastStartId = 0

	override fun onCreate() {
		super.onCreate()
		createChannel()
	}

	/**
	 * An intent with no job id is ignored and not restarted. With an id, START_REDELIVER_INTENT
	 * has the system deliver the intent again after the process is killed, so an interrupted job
	 * starts over. Any action other than cancel, ACTION_START included, starts the job.
	 */
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		lastStartId = startId
		val jobId = intent?.getStringExtra(EXTRA_JOB_ID)
		if (jobId != null) {
			when (intent?.action) {
				ACTION_CANCEL -> cancelJob(jobId)
				else -> startJob(jobId)
			}
			return android.app.Service.START_REDELIVER_INTENT
		}
		return android.app.Service.START_NOT_STICKY
	}

	override fun onDestroy() {
		scope.cancel()
		super.onDestroy()
	}

	override fun onBind(intent: Intent?): IBinder? = null

	private fun startJob(jobId: String) {
		val job = ExerciseUploadJobStore.get(this, jobId) ?: return
		// This runs before the duplicate check, so a repeated start for a job that is already
		// running still puts the service in the foreground.
		startForeground(notificationId(jobId), buildNotification(job, ongoing = true))
		if (activeJobs[jobId]?.isActive == true) return

		val launched = scope.launch {
			runJob(jobId)
			activeJobs.remove(jobId)
			if (activeJobs.isEmpty()) detachAndStop()
		}
		activeJobs[jobId] = launched
	}

	private suspend fun runJob(jobId: String) {
		try {
			ExerciseUploadJobStore.get(this, jobId) ?: return
			// Marks the job running and clears any old error. A job already canceled in the store
			// throws here and goes straight to the cancellation catch.
			val current = update(jobId, status = "running", phase = "processing", progress = 0, error = "") ?: return
			// Reuse previously generated files when all of them are still on disk.
			val hasDerivedFiles = listOf(
				current.processedUri,
				current.thumbnailUri,
				current.previewGifUri,
			).all { uri -> uri != null && fileForUri(uri)?.exists() == true && fileForUri(uri)!!.length() > 0L }
			// Reused media carries zero duration and size. upload reads only the three URIs.
			val media = if (hasDerivedFiles) {
				ProcessedExerciseVideo(
					uri = current.processedUri!!,
					durationMs = 0L,
					width = 0,
					height = 0,
					thumbnailUri = current.thumbnailUri!!,
					previewGifUri = current.previewGifUri!!,
				)
			} else {
				// Captured here so that the isCanceled callback checks this job's coroutine,
				// whatever thread the processor calls it from.
				val jobContext = coroutineContext
				ExerciseVideoProcessor.process(
					context = this,
					videoUri = current.sourceUri,
					startSec = current.startSec,
					endSec = current.endSec,
					jobId = jobId,
					onPhase = { phase -> update(jobId, status = "running", phase = when (phase) { "thumbnail" -> "thumbnail"; "preview" -> "preview"; else -> "processing" }, progress = 0) },
					isCanceled = { !jobContext.isActive },
				).also { processed ->
					ExerciseUploadJobStore.update(this, jobId) {
						it.copy(
							processedUri = processed.uri,
							thumbnailUri = processed.thumbnailUri,
							previewGifUri = processed.previewGifUri,
						)
					}
				}
			}

			// Re-reading picks up the URIs just saved, and ends quietly if the job has been
			// removed.
			val afterProcessing = ExerciseUploadJobStore.get(this, jobId) ?: return
			update(jobId, status = "running", phase = "uploading", progress = 0)
			val remoteId = upload(
				job = afterProcessing,
				media = media,
				onProgress = { progress -> update(jobId, status = "running", phase = "uploading", progress = progress) },
			)
			// This write bypasses update, so it repeats the canceled check itself. A cancel that
			// arrives during the upload still ends as canceled, not completed.
			ExerciseUploadJobStore.update(this, jobId) {
				if (it.status == "canceled") throw CancellationException("Upload was canceled")
				it.copy(status = "completed", phase = "accepted", progress = 100, error = "", exerciseId = remoteId)
			}?.let { completed ->
				notify(completed, ongoing = false)
				// Once the server has accepted the job, every local file for it is deleted, the
				// recorded source included.
				cleanupJobFiles(completed, includeSource = true)
				ExerciseUploadJobStore.prune(this)
			}
		} catch (error: CancellationException) {
			val current = ExerciseUploadJobStore.get(this, jobId)
			if (current?.status == "canceled") {
				notify(current, ongoing = false)
				cleanupJobFiles(current, includeSource = true)
			} else {
				ExerciseUploadJobStore.update(this, jobId) { it.copy(status = "pending", phase = "queued", progress = 0) }
			}
		} catch (error: Throwable) {
			val current = ExerciseUploadJobStore.get(this, jobId)
			if (current?.status == "canceled") {
				notify(current, ongoing = false)
				cleanupJobFiles(current, includeSource = true)
				return
			}
			ExerciseUploadJobStore.update(this, jobId) {
				it.copy(status = "failed", error = error.localizedMessage ?: "Upload failed")
			}?.let { notify(it, ongoing = false) }
		}
	}

	/**
	 * The status is stored as canceled before the coroutine is canceled, so runJob's catch sees it
	 * and cleans up instead of requeueing. A job blocked on the server may still be running: its
	 * next progress, phase or completion write finds canceled stored and throws, so that catch
	 * runs then.
	 */
	private fun cancelJob(jobId: String) {
		val canceled = ExerciseUploadJobStore.update(this, jobId) {
			it.copy(status = "canceled", phase = "queued", progress = 0, error = "")
		}
		val active = activeJobs.remove(jobId)
		active?.cancel()
		canceled?.let {
			notify(it, ongoing = false)
			scope.launch { postCancel(it) }
			// With no coroutine running, nothing else would delete the files. With one running,
			// its cancellation catch does it.
			if (active == null) cleanupJobFiles(it, includeSource = true)
		}
		if (activeJobs.isEmpty()) detachAndStop()
	}

	/**
	 * A null error keeps the stored message, and an empty string clears it. Progress is clamped,
	 * so 140 is stored as 100 and -5 as 0. A canceled stored status makes the write throw before
	 * it changes anything.
	 */
	private fun update(
		id: String,
		status: String,
		phase: String,
		progress: Int,
		error: String? = null,
	): ExerciseUploadJob? {
		val updated = ExerciseUploadJobStore.update(this, id) {
			if (it.status == "canceled") throw CancellationException("Upload was canceled")
			it.copy(
				status = status,
				phase = phase,
				progress = progress.coerceIn(0, 100),
				error = error ?: it.error,
			)
		}
		updated?.let { notify(it, ongoing = true) }
		return updated
	}

	private suspend fun upload(
		job: ExerciseUploadJob,
		media: ProcessedExerciseVideo,
		onProgress: (Int) -> Unit,
	): String? {
		val parts = listOf(
			UploadPart("video", "exercise-${job.id}.mp4", "video/mp4", requireFile(media.uri)),
			UploadPart("thumbnail", "exercise-${job.id}.jpg", "image/jpeg", requireFile(media.thumbnailUri)),
			UploadPart("previewGif", "exercise-${job.id}.gif", "image/gif", requireFile(media.previewGifUri)),
		)
		// Floored at 1 so the progress division below can never divide by zero.
		val totalBytes = parts.sumOf { it.file.length() }.coerceAtLeast(1)
		val boundary = "GymApp-${UUID.randomUUID()}"
		val headers = parts.associateWith { multipartHeader(boundary, it) }
		val closing = "--$boundary--\r\n".toByteArray(Charsets.US_ASCII)
		// Fixed-length streaming needs the exact body size up front: each part's header bytes,
		// plus its file length, plus a trailing CRLF, plus the closing line. The boundary is
		// "GymApp-" plus a 36-character UUID, 43 characters in all, so the closing line is 2 + 43
		// + 2 + 2 = 49 bytes.
		val contentLength = parts.sumOf { part ->
			headers.getValue(part).size.toLong() + part.file.length() + MULTIPART_LINE_ENDING.size.toLong()
		} + closing.size.toLong()

		val connection = (URL(job.uploadUrl).openConnection() as HttpURLConnection).apply {
			requestMethod = "POST"
			doOutput = true
			useCaches = false
			connectTimeout = 30_000
			readTimeout = 300_000
			setFixedLengthStreamingMode(contentLength)
			setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
			setRequestProperty("X-GymApp-Upload-Token", job.uploadToken)
			setRequestProperty("Accept", "application/json")
		}

		try {
			DataOutputStream(BufferedOutputStream(connection.outputStream)).use { output ->
				var writtenBytes = 0L
				parts.forEach { part ->
					output.write(headers.getValue(part))
					BufferedInputStream(FileInputStream(part.file)).use { input ->
						val buffer = ByteArray(65_536)
						while (true) {
							// Checked before every 64 KiB read, so a cancel stops the stream
							// within one buffer.
							coroutineContext.ensureActive()
							val read = input.read(buffer)
							if (read < 0) break
							output.write(buffer, 0, read)
							writtenBytes += read
							// Scaled to 99 so that only the completion write shows 100. For
							// example, 5 MB of 10 MB written gives 5·99/10 = 49.5, which truncates
							// to 49.
							onProgress(((writtenBytes * 99) / totalBytes).toInt().coerceIn(0, 99))
						}
					}
					output.write(MULTIPART_LINE_ENDING)
				}
				output.write(closing)
				output.flush()
			}

			// Reading the code waits for the server's reply, for up to the 300-second read
			// timeout.
			val responseCode = connection.responseCode
			val body = (if (responseCode in 200..299) connection.inputStream else connection.errorStream)
				?.bufferedReader(Charsets.UTF_8)
				?.use { it.readText() }
				.orEmpty()
			if (responseCode !in 200..299) {
				// The body is cut to 240 characters because this message becomes the job's stored
				// error and its notification text.
				throw IllegalStateException("Upload failed ($responseCode): ${body.take(240)}")
			}
			// A non-JSON body, or a missing or blank "id", yields null. The job still completes,
			// just without an exerciseId.
			return runCatching { JSONObject(body).optString("id").takeIf { it.isNotBlank() } }.getOrNull()
		} finally {
			// Runs on success, on error and on cancellation alike.
			connection.disconnect()
		}
	}

	/**
	 * Field and file names are inserted as they are, and the header is encoded as US-ASCII.
	 */
	private fun multipartHeader(boundary: String, part: UploadPart): ByteArray =
		(
			"--$boundary\r\n" +
				"Content-Disposition: form-data; name=\"${part.field}\"; filename=\"${part.filename}\"\r\n" +
				"Content-Type: ${part.contentType}\r\n\r\n"
			).toByteArray(Charsets.US_ASCII)

	/**
	 * Tells the server about a cancel on a best-effort basis. A blank cancelUrl skips it, and
	 * every network error is swallowed. Reading responseCode makes the empty POST actually go out
	 * before disconnecting.
	 */
	private fun postCancel(job: ExerciseUploadJob) {
		if (job.cancelUrl.isBlank()) return
		runCatching {
			val connection = (URL(job.cancelUrl).openConnection() as HttpURLConnection).apply {
				requestMethod = "POST"
				doOutput = true
				connectTimeout = 10_000
				readTimeout = 10_000
				setRequestProperty("X-GymApp-Upload-Token", job.uploadToken)
				outputStream.use { it.write(ByteArray(0)) }
			}
			connection.responseCode
			connection.disconnect()
		}
	}

	/**
	 * Uses the same id as the foreground notification, so each update replaces the job's single
	 * notification.
	 */
	private fun notify(job: ExerciseUploadJob, ongoing: Boolean) {
		val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
		manager.notify(notificationId(job.id), buildNotification(job, ongoing))
	}

	/**
	 * The bar is indeterminate while processing and shows real progress while uploading. Finished
	 * notifications can be dismissed and clear when tapped, and only ongoing ones offer Cancel.
	 */
	private fun buildNotification(job: ExerciseUploadJob, ongoing: Boolean): Notification {
		val builder = NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(notificationSmallIcon())
			.setColor(Color.rgb(200, 255, 0))
			.setContentTitle(notificationTitle(job))
			.setContentText(notificationBody(job))
			.setContentIntent(contentIntent(job.id))
			.setOnlyAlertOnce(ongoing)
			.setOngoing(ongoing)
			.setAutoCancel(!ongoing)
			.setCategory(if (ongoing) NotificationCompat.CATEGORY_PROGRESS else NotificationCompat.CATEGORY_STATUS)
			.setProgress(100, job.progress, ongoing && job.phase != "uploading")
		if (ongoing) {
			builder.addAction(0, "Cancel", cancelIntent(job.id))
		}
		return builder.build()
	}

	private fun notificationTitle(job: ExerciseUploadJob): String = when (job.status) {
		"completed" -> "Exercise uploaded"
		"failed" -> "Exercise upload failed"
		"canceled" -> "Exercise upload canceled"
		else -> job.name
	}

	/**
	 * Status is checked before phase, so a finished job's text wins over whatever phase was last
	 * stored.
	 */
	private fun notificationBody(job: ExerciseUploadJob): String = when {
		job.status == "completed" -> "Upload accepted. Server processing will continue."
		job.status == "failed" -> job.error.ifBlank { "Tap to retry." }
		job.status == "canceled" -> "The background job was stopped."
		job.phase == "processing" -> "Checking video on this device…"
		job.phase == "thumbnail" -> "Generating thumbnail…"
		job.phase == "preview" -> "Generating preview…"
		job.phase == "uploading" -> "Uploading… ${job.progress}%"
		else -> "Preparing upload…"
	}

	/**
	 * The deep link carries the job id. The request code is unique per job, so each job keeps its
	 * own PendingIntent.
	 */
	private fun contentIntent(jobId: String): PendingIntent {
		val intent = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
		intent.data = Uri.parse("gymapp://uploads?jobId=$jobId")
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
		return PendingIntent.getActivity(
			this,
			notificationId(jobId),
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
		)
	}

	private fun cancelIntent(jobId: String): PendingIntent {
		// Sends the cancel back into onStartCommand through the same action that the companion's
		// cancel uses.
		val intent = Intent(this, ExerciseUploadService::class.java)
			.setAction(ACTION_CANCEL)
			.putExtra(EXTRA_JOB_ID, jobId)
		return PendingIntent.getService(
			this,
			notificationId(jobId) + 1,
			intent,
			PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
		)
	}

	/**
	 * Low importance keeps progress updates silent. Creating a channel that already exists just
	 * updates it, so this can run on every onCreate.
	 */
	private fun createChannel() {
		val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
		val channel = NotificationChannel(
			CHANNEL_ID,
			"Video uploads",
			NotificationManager.IMPORTANCE_LOW,
		).apply {
			description = "Progress for exercise video processing and uploads"
		}
		manager.createNotificationChannel(channel)
	}

	private fun detachAndStop() {
		// DETACH leaves the last notification on screen after leaving the foreground.
		// stopSelf(lastStartId) is ignored if a newer start request has arrived.
		stopForeground(STOP_FOREGROUND_DETACH)
		stopSelf(lastStartId)
	}

	/**
	 * A missing or empty file throws, and runJob records this as a failed job.
	 */
	private fun requireFile(uri: String?): File =
		fileForUri(uri)?.takeIf { it.exists() && it.length() > 0L }
			?: throw IllegalStateException("Generated upload file is missing")

	private fun fileForUri(uri: String?): File? {
		if (uri == null) return null
		return runCatching {
			val parsed = Uri.parse(uri)
			if (parsed.scheme != null && parsed.scheme != "file") return null
			File(parsed.path ?: uri)
		}.getOrNull()
	}

	private fun cleanupJobFiles(job: ExerciseUploadJob, includeSource: Boolean) {
		val files = mutableListOf(job.processedUri, job.thumbnailUri, job.previewGifUri)
		if (includeSource) files.add(job.sourceUri)
		// Delete failures are ignored, so one bad path doesn't stop the rest from being removed.
		files.forEach { uri ->
			if (uri != null) runCatching { fileForUri(uri)?.delete() }
		}
	}

	@SuppressLint("DiscouragedApi")
	private fun notificationSmallIcon(): Int {
		// Looks the drawable up by name at runtime and falls back to the app icon when it is
		// absent.
		val resourceId = resources.getIdentifier("notification_icon", "drawable", packageName)
		return if (resourceId != 0) resourceId else applicationInfo.icon
	}

	/**
	 * Used as map keys for the precomputed headers, so the keys compare by all four fields.
	 */
	private data class UploadPart(
		val field: String,
		val filename: String,
		val contentType: String,
		val file: File,
	)

	companion object {
		private const val CHANNEL_ID = "gymapp_exercise_uploads"
		private const val ACTION_START = "expo.modules.androidnativecamera.START_EXERCISE_UPLOAD"
		private const val ACTION_CANCEL = "expo.modules.androidnativecamera.CANCEL_EXERCISE_UPLOAD"
		private const val EXTRA_JOB_ID = "jobId"
		/**
		 * Ends each file's body before the next boundary or the closing line.
		 */
		private val MULTIPART_LINE_ENDING = "\r\n".toByteArray(Charsets.US_ASCII)

		/**
		 * startForegroundService requires startForeground to be called promptly, and startJob does
		 * that.
		 */
		fun start(context: Context, jobId: String) {
			val intent = Intent(context, ExerciseUploadService::class.java)
				.setAction(ACTION_START)
				.putExtra(EXTRA_JOB_ID, jobId)
			ContextCompat.startForegroundService(context, intent)
		}

		/**
		 * A plain startService is used because cancelJob never calls startForeground.
		 */
		fun cancel(context: Context, jobId: String) {
			val intent = Intent(context, ExerciseUploadService::class.java)
				.setAction(ACTION_CANCEL)
				.putExtra(EXTRA_JOB_ID, jobId)
			context.startService(intent)
		}

		/**
		 * Keeps the low 12 bits of the hash, giving ids from 61000 to 65095. The cancel intent
		 * uses one more than this.
		 */
		private fun notificationId(jobId: String): Int =
			61_000 + (jobId.hashCode() and 0x0FFF)
	}
}
