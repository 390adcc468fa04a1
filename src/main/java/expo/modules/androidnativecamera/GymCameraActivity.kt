/*
 * Records an exercise clip from the back camera and returns it to the caller as an activity
 * result. onCreate reads the duration limit, builds the views and asks for camera and microphone
 * permission; the grant callback or onResume then opens the camera on a private HandlerThread.
 * Camera callbacks hop to the UI thread, where cameraDevice, session and recorder are read and
 * changed. A preview starts once both the device and the TextureView surface exist, whichever
 * comes second. Recording replaces the session with one that also feeds the MediaRecorder surface,
 * and stopRecording, cancel or finishWithError set the result and finish; onPause discards an
 * unfinished recording and closes the camera.
 */
package expo.modules.androidnativecamera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.File

/**
 * The in-app camera: a back-camera preview on a TextureView, tap to focus, and a record button that
 * records H.264 video with AAC audio into cacheDir/android-native-camera/gym_camera_*.mp4, up to
 * extra_max_duration_seconds. The result is what GymCameraContract parses.
 */
class GymCameraActivity : AppCompatActivity() {
  /**
   * The three views are assigned in buildViews during onCreate and must not be touched before
   * that.
   */
  private lateinit var textureView: TextureView
  private lateinit var focusRing: FocusRingView
  private lateinit var recordButton: RecordButtonView

  /**
   * Runs progressTicker; the camera's own work goes to cameraHandler instead.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set in openCamera before the camera is opened and cleared in closeCamera; camera callbacks and
   * capture requests run on this thread.
   */
  private var cameraThread: HandlerThread? = null
  private var cameraHandler: Handler? = null
  private var cameraDevice: CameraDevice? = null
  private var session: CameraCaptureSession? = null
  private var characteristics: CameraCharacteristics? = null
  private var recorder: MediaRecorder? = null
  private var outputFile: File? = null
  /**
   * Stays 1920x1080 until openCamera calls chooseVideoSize; it sizes both the preview buffer and
   * the recording.
   */
  private var videoSize = Size(1920, 1080)
  private var maxDurationMs = 60_000L
  private var recordingStartedAt = 0L
  /**
   * True only after mediaRecorder.start succeeded, until stopRecording or discardRecording clears
   * it.
   */
  private var recording = false
  /**
   * Once set, openCamera does nothing and finishWithError returns early, so a later error cannot
   * replace a result already set.
   */
  private var finished = false

  /**
   * Registered as a field initializer because registerForActivityResult has to run before the
   * activity is started; a single denied permission ends the screen with an error.
   */
  private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
    if (grants.values.all { it }) openCamera() else finishWithError("Camera permission was denied")
  }

  /**
   * Re-posts itself every PROGRESS_INTERVAL_MS while recording; with a 60000 ms limit, 15000 ms
   * elapsed shows progress 0.25.
   */
  private val progressTicker = object : Runnable {
    override fun run() {
      // A tick already posted when recording stops returns here without drawing or re-posting.
      if (!recording) return
      val elapsed = SystemClock.elapsedRealtime() - recordingStartedAt
      recordButton.setProgress(elapsed.toFloat() / maxDurationMs)
      // Recording stops by itself at the maximum duration.
      if (elapsed >= maxDurationMs) stopRecording() else mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing extra gives 60 s (60000 ms); 0 or a negative value is raised to 1 s (1000 ms).
    maxDurationMs = intent.getIntExtra(EXTRA_MAX_DURATION_SECONDS, 60).coerceAtLeast(1) * 1000L
    buildViews()
    onBackPressedDispatcher.addCallback(this) { cancel() }
    val missing = missingPermissions()
    // When permissions are missing the camera opens from permissionLauncher's callback; onResume
    // skips opening until they are granted.
    if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
  }

  override fun onResume() {
    super.onResume()
    // Reopens the camera that onPause closed; openCamera's own guards make a repeated call
    // harmless.
    if (missingPermissions().isEmpty()) openCamera()
  }

  private fun missingPermissions() = REQUIRED_PERMISSIONS.filter {
    ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
  }

  override fun onPause() {
    // A recording cut short by leaving the screen is discarded.
    if (recording) discardRecording()
    // Runs after any discard, so the recorder is stopped before its session and device are closed.
    closeCamera()
    super.onPause()
  }

  @SuppressLint("ClickableViewAccessibility")
  private fun buildViews() {
    val density = resources.displayMetrics.density
    textureView = TextureView(this).apply {
      surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        // One of the two triggers of startPreview; it does nothing if the camera has not opened
        // yet.
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = startPreview()

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
      }
      // Only the finger lift focuses, and every event is consumed so the lift is delivered.
      setOnTouchListener { _, event ->
        if (event.actionMasked == MotionEvent.ACTION_UP) focusAt(event.x, event.y)
        true
      }
    }
    focusRing = FocusRingView(this)
    recordButton = RecordButtonView(this).apply {
      setOnClickListener { if (recording) stopRecording() else startRecording() }
    }
    val buttonSize = (80 * density).toInt()
    setContentView(FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
      addView(textureView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
      addView(focusRing, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
      addView(recordButton, FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
        bottomMargin = (32 * density).toInt()
      })
    })
  }

  @SuppressLint("MissingPermission")
  private fun openCamera() {
    // The thread is set as soon as opening starts, so a second call before onOpened opens nothing.
    if (cameraDevice != null || cameraThread != null || finished) return
    // The first camera that reports a back-facing lens is used.
    val manager = getSystemService(CAMERA_SERVICE) as CameraManager
    try {
      val cameraId = manager.cameraIdList.firstOrNull {
        manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
      } ?: return finishWithError("No back camera is available")
      characteristics = manager.getCameraCharacteristics(cameraId)
      videoSize = chooseVideoSize(characteristics!!)
      // cameraThread is set before openCamera is requested, so a second call from onResume or the
      // permission callback returns at the guard.
      val thread = HandlerThread("GymCamera").also { it.start() }
      cameraThread = thread
      cameraHandler = Handler(thread.looper)
      manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
          // If the texture is not available yet, startPreview returns and
          // onSurfaceTextureAvailable starts the preview later.
          runOnUiThread {
            cameraDevice = camera
            startPreview()
          }
        }

        override fun onDisconnected(camera: CameraDevice) {
          camera.close()
          // The identity check keeps a newer device from being cleared by a stale disconnect.
          runOnUiThread { if (cameraDevice === camera) cameraDevice = null }
        }

        override fun onError(camera: CameraDevice, error: Int) {
          camera.close()
          runOnUiThread { finishWithError("The camera failed (error $error)") }
        }
      }, cameraHandler)
    } catch (error: Exception) {
      finishWithError(error.localizedMessage ?: "The camera could not be opened")
    }
  }

  // The largest size the recorder supports up to 1920x1080; 1920x1080 when none is listed.
  private fun chooseVideoSize(characteristics: CameraCharacteristics): Size =
    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
      ?.getOutputSizes(MediaRecorder::class.java)
      ?.filter { it.width <= 1920 && it.height <= 1080 }
      ?.maxByOrNull { it.width * it.height }
      ?: Size(1920, 1080)

  private fun previewSurface(): Surface? {
    // A new Surface is made on each call; the buffer is set to videoSize so the preview matches
    // the recording size.
    val texture = textureView.surfaceTexture?.takeIf { textureView.isAvailable } ?: return null
    texture.setDefaultBufferSize(videoSize.width, videoSize.height)
    return Surface(texture)
  }

  /** Runs once both the camera and the preview surface are ready. */
  private fun startPreview() {
    val camera = cameraDevice ?: return
    val surface = previewSurface() ?: return
    createSession(camera, listOf(surface), CameraDevice.TEMPLATE_PREVIEW) {}
  }

  @Suppress("DEPRECATION")
  private fun createSession(camera: CameraDevice, surfaces: List<Surface>, template: Int, onReady: () -> Unit) {
    // session stays null until the new session is configured, so focusAt does nothing during the
    // switch.
    session?.close()
    session = null
    camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
      override fun onConfigured(captureSession: CameraCaptureSession) {
        runOnUiThread {
          // A session configured after the camera was closed or replaced is closed instead of
          // kept.
          if (cameraDevice !== camera) return@runOnUiThread captureSession.close()
          session = captureSession
          val request = camera.createCaptureRequest(template).apply {
            surfaces.forEach { addTarget(it) }
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
          }
          // The repeating request keeps frames flowing to every target, including the recorder
          // surface when the template is TEMPLATE_RECORD.
          captureSession.setRepeatingRequest(request.build(), null, cameraHandler)
          onReady()
        }
      }

      override fun onConfigureFailed(captureSession: CameraCaptureSession) {
        runOnUiThread { finishWithError("The camera session could not be configured") }
      }
    }, cameraHandler)
  }

  /** Shows the focus ring where the preview was tapped and asks the camera to focus there. */
  private fun focusAt(x: Float, y: Float) {
    focusRing.showAt(x, y)
    val camera = cameraDevice ?: return
    val captureSession = session ?: return
    val sensor = characteristics?.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return
    if (textureView.width <= 0 || textureView.height <= 0) return
    // With a 4000x3000 active array, halfSide is 200; a tap at (540, 960) on a 1080x1920 view maps
    // to (2000, 1500), giving the square 1800..2200 by 1300..1700.
    val halfSide = sensor.width() / 20
    val centerX = (x / textureView.width * sensor.width()).toInt()
    val centerY = (y / textureView.height * sensor.height()).toInt()
    val area = Rect(centerX - halfSide, centerY - halfSide, centerX + halfSide, centerY + halfSide)
    // A tap near the edge has its square clipped to the sensor bounds.
    area.intersect(0, 0, sensor.width(), sensor.height())
    val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
      // With no preview surface the return leaves focusAt without sending a request.
      previewSurface()?.let { addTarget(it) } ?: return
      set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
      set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(MeteringRectangle(area, MeteringRectangle.METERING_WEIGHT_MAX)))
      set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
    }
    // A single capture; the repeating request set up in createSession keeps running.
    captureSession.capture(request.build(), null, cameraHandler)
  }

  private fun startRecording() {
    val camera = cameraDevice ?: return
    // The folder and gym_camera_ prefix are what ExerciseVideoProcessor.isAppCameraClip recognises
    // as the app's own clip.
    val file = File(File(cacheDir, "android-native-camera").also { it.mkdirs() }, "gym_camera_${System.currentTimeMillis()}.mp4")
    val mediaRecorder = newRecorder()
    try {
      // MediaRecorder requires this order: sources, then output format, then file, encoders and
      // sizes, and prepare last.
      mediaRecorder.apply {
        setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
        setVideoSource(MediaRecorder.VideoSource.SURFACE)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setOutputFile(file.absolutePath)
        setVideoEncodingBitRate(VIDEO_BIT_RATE)
        setVideoFrameRate(30)
        setVideoSize(videoSize.width, videoSize.height)
        setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // The sensor orientation is stored as a playback rotation hint instead of rotating the
        // frames.
        setOrientationHint(characteristics?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0)
        prepare()
      }
    } catch (error: Exception) {
      // A recorder that failed to prepare is released and its empty file removed before the error
      // result is set.
      mediaRecorder.release()
      file.delete()
      return finishWithError(error.localizedMessage ?: "The recorder could not be prepared")
    }
    recorder = mediaRecorder
    outputFile = file
    // mediaRecorder.surface exists only after prepare; a missing preview surface is dropped and
    // recording goes ahead without it.
    val surfaces = listOfNotNull(previewSurface(), mediaRecorder.surface)
    // start is called only once the session is configured and its repeating request targets the
    // recorder surface.
    createSession(camera, surfaces, CameraDevice.TEMPLATE_RECORD) {
      try {
        mediaRecorder.start()
      } catch (error: Exception) {
        return@createSession finishWithError(error.localizedMessage ?: "Recording could not start")
      }
      recording = true
      recordingStartedAt = SystemClock.elapsedRealtime()
      recordButton.setRecording(true)
      mainHandler.post(progressTicker)
    }
  }

  /**
   * API 31 and later use the Context constructor; older versions use the deprecated one.
   */
  private fun newRecorder(): MediaRecorder =
    if (android.os.Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()

  private fun stopRecording() {
    if (!recording) return
    recording = false
    mainHandler.removeCallbacks(progressTicker)
    recordButton.setRecording(false)
    // The reported duration is wall time since start, not a value read from the file.
    val durationMs = SystemClock.elapsedRealtime() - recordingStartedAt
    val file = outputFile
    // stop() can throw, for example when nothing was recorded; the failure is captured and the
    // recorder is released either way.
    val stopped = runCatching { recorder?.stop() }.isSuccess
    releaseRecorder()
    // stop() throws when no data was recorded; the file is then unusable.
    if (!stopped || file == null || !file.exists() || file.length() <= 0L) {
      file?.delete()
      return finishWithError("The recording could not be saved")
    }
    // Sensor rotations of 90 and 270 turn the landscape sensor size into a portrait video.
    val rotation = characteristics?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
    val portrait = rotation == 90 || rotation == 270
    // Width and height are swapped for portrait sensors: 1920x1080 at rotation 90 is reported as
    // 1080x1920.
    setResult(RESULT_OK, Intent()
      .putExtra(EXTRA_RESULT_URI, Uri.fromFile(file).toString())
      .putExtra(EXTRA_DURATION_MS, durationMs)
      .putExtra(EXTRA_WIDTH, if (portrait) videoSize.height else videoSize.width)
      .putExtra(EXTRA_HEIGHT, if (portrait) videoSize.width else videoSize.height))
    finished = true
    finish()
  }

  /**
   * finished is not set here, so after a discard from onPause the screen can record again on
   * resume.
   */
  private fun discardRecording() {
    recording = false
    mainHandler.removeCallbacks(progressTicker)
    runCatching { recorder?.stop() }
    releaseRecorder()
    outputFile?.delete()
    recordButton.setRecording(false)
    recordButton.setProgress(0f)
  }

  private fun releaseRecorder() {
    recorder?.release()
    recorder = null
  }

  /**
   * Session, then device, then thread; quitSafely lets callbacks already queued on the camera
   * thread run first.
   */
  private fun closeCamera() {
    session?.close()
    session = null
    cameraDevice?.close()
    cameraDevice = null
    cameraThread?.quitSafely()
    cameraThread = null
    cameraHandler = null
  }

  /**
   * Called from the back-press callback; an active recording is discarded before RESULT_CANCELED
   * is set.
   */
  private fun cancel() {
    if (recording) discardRecording()
    finished = true
    setResult(RESULT_CANCELED)
    finish()
  }

  private fun finishWithError(message: String) {
    if (finished) return
    finished = true
    if (recording) discardRecording()
    // finished is set before the discard, so this result stands even if the discard fails again.
    setResult(RESULT_ERROR, Intent().putExtra(EXTRA_ERROR_MESSAGE, message))
    finish()
  }

  companion object {
    const val EXTRA_MAX_DURATION_SECONDS = "extra_max_duration_seconds"
    const val EXTRA_RESULT_URI = "extra_result_uri"
    const val EXTRA_DURATION_MS = "extra_duration_ms"
    const val EXTRA_WIDTH = "extra_width"
    const val EXTRA_HEIGHT = "extra_height"
    const val EXTRA_ERROR_MESSAGE = "extra_error_message"

    /** The result code GymCameraContract reads as a camera failure. */
    const val RESULT_ERROR = 1
    private const val PROGRESS_INTERVAL_MS = 100L
    private const val VIDEO_BIT_RATE = 10_000_000
    /**
     * Both are required; the permission callback treats any denial as an error.
     */
    private val REQUIRED_PERMISSIONS = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
  }
}
