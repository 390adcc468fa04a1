/*
 * Tests the background upload flow end to end. startExerciseUpload stages a clip and stores a
 * pending job. The test hands the service intents to one ExerciseUploadService instance, which
 * processes the clip and posts it to a local HTTP server whose status, reply and timing each test
 * controls. Jobs are read back from ExerciseUploadJobStore while the main looper idles. Each
 * server request is queued so the test can check its path, token header and body. Further tests
 * cover retry, listing and resuming, cancelling mid-upload, option checks and the store's pruning
 * rules.
 */
package expo.modules.androidnativecamera

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.talraren.gymapp.awaitOnMain
import com.talraren.gymapp.failureOnMain
import com.talraren.gymapp.host
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExerciseUploadTest {
  /**
   * One recorded server request: its path, the upload-token header, the Content-Length header and
   * the raw body.
   */
  private class Request(val path: String, val token: String?, val contentLength: String?, val body: ByteArray)

  private val context = RuntimeEnvironment.getApplication()
  private val camera = host(AndroidNativeCameraModule())
  private val requests = LinkedBlockingQueue<Request>()
  /**
   * Volatile because the server's handler thread reads these fields while the test thread changes
   * them.
   */
  @Volatile private var status = 200
  @Volatile private var reply = """{"id":"exercise-42"}"""
  /**
   * A latch with count zero never blocks; a test sets a count of one to hold the upload's response
   * until it counts down.
   */
  @Volatile private var answer = CountDownLatch(0)
  /**
   * Port 0 lets the system pick a free port, which is read back into base below.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // The handler reads the whole body before recording the request and before any wait, so the
    // recorded bytes are complete when the upload is held.
    createContext("/") { exchange ->
      val body = exchange.requestBody.readBytes()
      val headers = exchange.requestHeaders
      requests.add(Request(exchange.requestURI.path, headers.getFirst("X-GymApp-Upload-Token"), headers.getFirst("Content-Length"), body))
      // Only upload requests wait on the latch, so a cancel request is answered at once even while
      // an upload is held.
      if (exchange.requestURI.path == "/upload") answer.await()
      val bytes = reply.toByteArray()
      exchange.sendResponseHeaders(status, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    }
    start()
  }
  private val base = "http://127.0.0.1:${server.address.port}"

  @After
  fun stopServer() = server.stop(0)

  /**
   * Builds startExerciseUpload options from a freshly registered clip in the camera folder, which
   * the policy treats as the app's own recording, with a cancel URL ending in the job id.
   */
  private fun options(id: String) = mapOf(
    "id" to id, "sourceUri" to registerClip(context, cameraClip(context, "gym_camera_$id.mp4")).toString(),
    "name" to "Squat", "uploadUrl" to "$base/upload", "cancelUrl" to "$base/cancel/$id", "uploadToken" to "secret",
    "startSec" to 0.0, "endSec" to 3.0,
  )

  @Suppress("UNCHECKED_CAST")
  private fun start(id: String): Map<String, Any?> {
    val job = camera.call("startExerciseUpload", options(id)).awaitOnMain() as Map<String, Any?>
    // The staged copy is the clip the service processes: the device reports the same media for it.
    registerClip(context, File(Uri.parse(job["sourceUri"] as String).path!!))
    return job
  }

  /**
   * Lazy, so the service is created once, on the first runServices call, and every later intent
   * reaches that same instance.
   */
  private val service by lazy { Robolectric.buildService(ExerciseUploadService::class.java).create() }

  /** Hands each intent sent to the service to its one instance, as Android would. */
  private fun runServices() {
    while (true) {
      // Returns once no started-service intent is left; each intent is delivered through
      // startCommand in the order it was sent.
      val intent = shadowOf(context).nextStartedService ?: return
      service.withIntent(intent).startCommand(0, 1)
    }
  }

  private fun awaitStatus(id: String, wanted: String, until: () -> Boolean = { true }): ExerciseUploadJob {
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      val job = ExerciseUploadJobStore.get(context, id)!!
      // until lets a test also wait for a side effect, such as a deleted file, that may land after
      // the status changes.
      if (job.status == wanted && until()) return job
      // The failure message carries the job's last status and error, to show where it stopped.
      check(System.currentTimeMillis() < deadline) { "Job is ${job.status}: ${job.error}" }
      Thread.sleep(20)
    }
  }

  @Test
  fun startedUploadIsProcessedUploadedAndAccepted() {
    val started = start("job-1")
    assertEquals("pending", started["status"])
    // The token is kept out of the map returned to JavaScript.
    assertFalse(started.containsKey("uploadToken"))
    val staged = File(Uri.parse(started["sourceUri"] as String).path!!)
    assertEquals(File(context.noBackupFilesDir, "exercise-upload-sources"), staged.parentFile)
    runServices()

    val done = awaitStatus("job-1", "completed") { !staged.exists() }
    assertEquals("accepted", done.phase)
    assertEquals(100, done.progress)
    assertEquals("exercise-42", done.exerciseId)
    val request = requests.poll(5, TimeUnit.SECONDS)!!
    assertEquals("/upload", request.path)
    assertEquals("secret", request.token)
    // A Content-Length equal to the body size shows the body was sent with a declared length.
    assertEquals(request.body.size.toString(), request.contentLength)
    // ISO-8859-1 maps every byte to exactly one character, so the binary video bytes cannot break
    // the text search for part names.
    val body = String(request.body, Charsets.ISO_8859_1)
    listOf("video", "thumbnail", "previewGif").forEach { assertTrue(body.contains("name=\"$it\"")) }
    assertFalse(staged.exists())
  }

  @Test
  fun failedUploadIsRetriedUntilItIsAccepted() {
    status = 500
    reply = "server down"
    start("job-2")
    runServices()
    val failed = awaitStatus("job-2", "failed")
    // The stored error carries both the HTTP status and the server's reply body.
    assertTrue(failed.error.contains("500") && failed.error.contains("server down"))

    status = 200
    reply = """{"id":"exercise-7"}"""
    @Suppress("UNCHECKED_CAST")
    val retried = camera.call("retryExerciseUpload", "job-2").awaitOnMain() as Map<String, Any?>
    assertEquals("pending", retried["status"])
    runServices()
    assertEquals("exercise-7", awaitStatus("job-2", "completed").exerciseId)

    val missing = camera.call("retryExerciseUpload", "no-such-job").failureOnMain() as CodedException
    assertEquals("E_UPLOAD_JOB_NOT_FOUND", missing.code)
  }

  @Test
  fun jobsAreListedNewestFirstAndPendingOnesResume() {
    start("older")
    // The pause gives the two jobs different creation times, so their order is decided.
    Thread.sleep(5)
    start("newer")
    @Suppress("UNCHECKED_CAST")
    val jobs = camera.call("getExerciseUploadJobs").awaitOnMain() as List<Map<String, Any?>>
    assertEquals(listOf("newer", "older"), jobs.map { it["id"] })
    // Drains the intents sent by the two starts, so that only those sent by the resume call are
    // counted below.
    while (shadowOf(context).nextStartedService != null) Unit
    // Both pending jobs are resumed, the call returns how many, and each sends one service intent.
    assertEquals(2, camera.call("resumeExerciseUploads").awaitOnMain())
    assertEquals(2, generateSequence { shadowOf(context).nextStartedService }.count())
  }

  @Test
  fun cancelDuringAnUploadEndsTheJobCanceledTellsTheServerAndDeletesItsFiles() {
    answer = CountDownLatch(1)
    val staged = File(Uri.parse(start("job-3")["sourceUri"] as String).path!!)
    runServices()
    // The server holds its answer to the whole body, so the upload is still running when canceled.
    assertEquals("/upload", requests.poll(30, TimeUnit.SECONDS)!!.path)
    // The cancel intent has to reach the service before the held response is released.
    assertEquals(true, camera.call("cancelExerciseUpload", "job-3").awaitOnMain())
    runServices()
    answer.countDown()

    val canceled = awaitStatus("job-3", "canceled") { !staged.exists() }
    val derived = listOfNotNull(canceled.processedUri, canceled.thumbnailUri, canceled.previewGifUri)
    // Processing had produced a processed video, a thumbnail and a preview GIF; the job keeps all
    // three URIs, but cancelling deletes their files.
    assertEquals(3, derived.size)
    assertTrue(derived.none { File(Uri.parse(it).path!!).exists() })
    val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    // No notification is left marked ongoing after the job ends.
    assertTrue(notifications.none { it.flags and Notification.FLAG_ONGOING_EVENT != 0 })
    // The upload request was already taken from the queue, so the next request is the cancel call,
    // sent with the same token.
    val request = requests.poll(5, TimeUnit.SECONDS)!!
    assertEquals("/cancel/job-3", request.path)
    assertEquals("secret", request.token)
  }

  @Test
  fun aMissingOrBlankRequiredOptionRejectsTheCall() {
    // A missing key and a blank value both fail with the same message naming the field.
    val error = camera.call("startExerciseUpload", options("job-4") - "uploadToken").failureOnMain()
    assertEquals("Missing upload job field: uploadToken", error.message)
    val blank = camera.call("startExerciseUpload", options("job-4") + ("name" to " ")).failureOnMain()
    assertEquals("Missing upload job field: name", blank.message)
  }

  @Test
  fun storeKeepsStagedFilesRunningJobsAndReferencedFilesAndReadsBadJsonAsNoJobs() {
    val first = ExerciseUploadJobStore.create(context, options("job-5"))
    // A second job created from the first job's staged file reuses that file instead of staging
    // another copy.
    val again = ExerciseUploadJobStore.create(context, options("job-6") + ("sourceUri" to first.sourceUri))
    assertEquals(first.sourceUri, again.sourceUri)

    // Eight days before now; used to make the jobs and files below old.
    val old = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000
    val sources = File(context.noBackupFilesDir, "exercise-upload-sources")
    val orphan = File(sources, "orphan.mp4").apply { writeText("x"); setLastModified(old) }
    File(Uri.parse(first.sourceUri).path!!).setLastModified(old)
    // The old running job-5 and an old failed job named stale share one source file, so pruning
    // stale must not delete the file job-5 still refers to.
    val jobs = JSONArray()
      .put(first.copy(status = "running", createdAt = old, updatedAt = old).toJson())
      .put(again.copy(id = "stale", status = "failed", createdAt = old, updatedAt = old).toJson())
    prefs().edit().putString("jobs", jobs.toString()).commit()
    ExerciseUploadJobStore.prune(context)
    // Pruning keeps the old running job and drops the old failed one.
    assertEquals(listOf("job-5"), ExerciseUploadJobStore.list(context).map { it.id })
    assertTrue(File(Uri.parse(first.sourceUri).path!!).exists())
    // The old staged file that no job refers to is deleted.
    assertFalse(orphan.exists())

    prefs().edit().putString("jobs", "not json").commit()
    // Stored text that is not JSON reads as no jobs rather than failing.
    assertTrue(ExerciseUploadJobStore.list(context).isEmpty())
  }

  private fun prefs() = context.getSharedPreferences("gymapp_exercise_upload_jobs", Context.MODE_PRIVATE)
}
