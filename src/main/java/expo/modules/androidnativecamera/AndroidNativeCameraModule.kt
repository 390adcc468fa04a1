/*
 * Exposes a native module that lets JavaScript open two camera flows, hand a recorded video to a
 * processing call, manage background exercise upload jobs, and render three native workout views.
 * Activity-result launchers are registered once in RegisterActivityContracts, then read by the
 * async functions and by helper call objects that receive this module. Each upload function
 * resolves the React context first and throws if it is null. It then delegates storage to
 * ExerciseUploadJobStore and the work to ExerciseUploadService.
 */
package expo.modules.androidnativecamera

import android.content.ContentResolver
import android.content.Context
import androidx.core.net.toUri
import expo.modules.androidnativecamera.contracts.GymCameraContract
import expo.modules.androidnativecamera.contracts.GymCameraContractOptions
import expo.modules.androidnativecamera.contracts.NativeCameraResult
import expo.modules.androidnativecamera.contracts.TrimVideoContract
import expo.modules.androidnativecamera.contracts.VideoCaptureContract
import expo.modules.androidnativecamera.contracts.VideoCaptureContractOptions
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class AndroidNativeCameraModule : Module() {
  /**
   * Internal so the helper call objects can launch it; stays null until RegisterActivityContracts
   * has run.
   */
  internal var cameraLauncher: AppContextActivityResultLauncher<VideoCaptureContractOptions, NativeCameraResult>? = null
  private var gymCameraLauncher: AppContextActivityResultLauncher<GymCameraContractOptions, NativeCameraResult?>? = null
  internal var trimLauncher: AppContextActivityResultLauncher<String, NativeCameraResult>? = null
  /**
   * Guards openGymCamera so that only one gym camera launch is in flight at a time.
   */
  val gymCameraOpen = AtomicBoolean(false)

  override fun definition() = ModuleDefinition {
    Name("AndroidNativeCamera")

    // The busy check sits outside the try, so a rejected second caller never clears the flag the
    // first caller still holds.
    AsyncFunction("openGymCamera") Coroutine { ->
      if (!gymCameraOpen.compareAndSet(false, true)) {
        throw CodedException("E_CAMERA_BUSY", "Camera is already open", null)
      }
      try {
        // Any result that is not a Success, including null, resolves to null for JavaScript.
        val launcher = gymCameraLauncher
          ?: throw CodedException("E_CAMERA_UNAVAILABLE", "Camera is not available", null)
        (launcher.launch(GymCameraContractOptions()) as? NativeCameraResult.Success)?.toResponseMap()
      } finally {
        // Runs on success, exception or coroutine cancellation, so the camera can be opened again
        // afterwards.
        gymCameraOpen.set(false)
      }
    }

    // Start and end seconds are nullable and are passed through unchanged in a three-element
    // array.
    AsyncFunction("processExerciseVideo") Coroutine { sourceUri: String, startSec: Double?, endSec: Double? ->
      ProcessExerciseVideoCall(this@AndroidNativeCameraModule)(arrayOf(sourceUri, startSec, endSec))
    }

    AsyncFunction("startExerciseUpload") { options: Map<String, Any?> ->
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      // The job is persisted before the service starts, so the service can look it up by id.
      val job = ExerciseUploadJobStore.create(context, options)
      ExerciseUploadService.start(context, job.id)
      job.toResponseMap()
    }

    AsyncFunction("getExerciseUploadJobs") {
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      ExerciseUploadJobStore.list(context).map { it.toResponseMap() }
    }

    AsyncFunction("cancelExerciseUpload") { jobId: String ->
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      ExerciseUploadService.cancel(context, jobId)
      // Resolves true whether or not a job with that id existed.
      true
    }

    AsyncFunction("retryExerciseUpload") { jobId: String ->
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      // A null result means the id is unknown, which is reported as E_UPLOAD_JOB_NOT_FOUND.
      val job = ExerciseUploadJobStore.prepareRetry(context, jobId)
        ?: throw CodedException("E_UPLOAD_JOB_NOT_FOUND", "Upload job not found", null)
      ExerciseUploadService.start(context, job.id)
      job.toResponseMap()
    }

    AsyncFunction("resumeExerciseUploads") {
      val context = appContext.reactContext ?: throw IllegalArgumentException("React Application Context is null")
      val jobs = ExerciseUploadJobStore.resumable(context)
      jobs.forEach { ExerciseUploadService.start(context, it.id) }
      // Returns the number of jobs restarted; for example, two resumable jobs give two start calls
      // and a result of 2.
      jobs.size
    }

    AsyncFunction("openVideoCamera") Coroutine { ->
      OpenVideoCameraCall(this@AndroidNativeCameraModule)()
    }

    View(GymWorkoutVideoView::class) {
      Name("GymWorkoutVideoView")
      Events("onLoadStart", "onLoad", "onReadyForDisplay", "onError", "onPlaybackStatusUpdate")
      Prop("sourceUri") { view: GymWorkoutVideoView, value: String? -> view.setSourceUri(value) }
      Prop("resizeMode") { view: GymWorkoutVideoView, value: String? -> view.setResizeMode(value) }
      Prop("shouldPlay") { view: GymWorkoutVideoView, value: Boolean -> view.setShouldPlay(value) }
      Prop("isLooping") { view: GymWorkoutVideoView, value: Boolean -> view.setLooping(value) }
      Prop("isMuted") { view: GymWorkoutVideoView, value: Boolean -> view.setMuted(value) }
      Prop("rate") { view: GymWorkoutVideoView, value: Double? -> view.setRate(value) }
      // Frees the view's playback resources when React unmounts it.
      OnViewDestroys { view: GymWorkoutVideoView -> view.release() }
    }

    View(GymWorkoutPlaylistVideoView::class) {
      Name("GymWorkoutPlaylistVideoView")
      Events("onLoadStart", "onLoad", "onReadyForDisplay", "onError", "onPlaybackStatusUpdate")
      Prop("currentSpec") { view: GymWorkoutPlaylistVideoView, value: String? -> view.setCurrentSpec(value) }
      Prop("previousSpec") { view: GymWorkoutPlaylistVideoView, value: String? -> view.setPreviousSpec(value) }
      Prop("nextSpec") { view: GymWorkoutPlaylistVideoView, value: String? -> view.setNextSpec(value) }
      Prop("resizeMode") { view: GymWorkoutPlaylistVideoView, value: String? -> view.setResizeMode(value) }
      Prop("shouldPlay") { view: GymWorkoutPlaylistVideoView, value: Boolean -> view.setShouldPlay(value) }
      Prop("isLooping") { view: GymWorkoutPlaylistVideoView, value: Boolean -> view.setLooping(value) }
      Prop("isMuted") { view: GymWorkoutPlaylistVideoView, value: Boolean -> view.setMuted(value) }
      OnViewDestroys { view: GymWorkoutPlaylistVideoView -> view.release() }
    }

    View(GymWorkoutControlsView::class) {
      Name("GymWorkoutControlsView")
      Events("onToggleCollapsed", "onMetricPress", "onMetricCommit", "onPrevious", "onNext")
      Prop("payloadJson") { view: GymWorkoutControlsView, value: String? -> view.setPayloadJson(value) }
    }

    RegisterActivityContracts {
      // The callbacks are empty because each result is read from the launch call's return value.
      cameraLauncher = registerForActivityResult(VideoCaptureContract()) { _, _ -> }
      gymCameraLauncher = registerForActivityResult(GymCameraContract()) { _, _ -> }
      trimLauncher = registerForActivityResult(TrimVideoContract()) { _, _ -> }
    }
  }

  /**
   * Null optional fields are left out rather than sent as null, so JavaScript sees missing keys;
   * only uri is always present.
   */
  private fun NativeCameraResult.Success.toResponseMap(): Map<String, Any> = buildMap {
    put("uri", uri)
    durationMs?.let { put("durationMs", it) }
    width?.let { put("width", it) }
    height?.let { put("height", it) }
    thumbnailUri?.let { put("thumbnailUri", it) }
  }

  /**
   * Only file: URIs are deleted, and other schemes are ignored; runCatching swallows parse and
   * delete errors, and the result of delete is not checked.
   */
  internal fun deleteUriIfFile(uri: String) {
    runCatching {
      val parsed = uri.toUri()
      if (parsed.scheme == ContentResolver.SCHEME_FILE) {
        parsed.path?.let { File(it).delete() }
      }
    }
  }

  /**
   * mkdirs creates the cache subfolder if it is missing; createTempFile then makes a uniquely
   * named recorded_video_ file ending in .mp4 inside it.
   */
  fun createTemporaryVideoFile(context: Context): File =
    File(context.cacheDir, "android-native-camera").also { it.mkdirs() }
      .let { File.createTempFile("recorded_video_", ".mp4", it) }
}
