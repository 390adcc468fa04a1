/*
 * Lets the user choose a start and end point within a video passed by URI, preview that range with
 * ExoPlayer, and export it with the Media3 Transformer into an MP4 in the cache directory.
 * onCreate reads the source extra, binds the views, reads the duration through
 * MediaMetadataRetriever and builds the player; the first STATE_READY sets up the seek bars.
 * startMs and endMs are shared by the seek bars, the preview and the export. isPreviewing and
 * suppressReadySeek decide whether the full source or a clipped item is loaded and whether READY
 * moves the playhead. The caller gets RESULT_OK with a URI, RESULT_CANCELED, or RESULT_FIRST_USER
 * with an error message.
 */
package expo.modules.androidnativecamera

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.ui.PlayerView

import java.io.File
import java.util.Locale

class TrimVideoActivity : AppCompatActivity() {

  private lateinit var sourceUri: Uri
  private lateinit var playerView: androidx.media3.ui.PlayerView
  private lateinit var selectionLabel: TextView
  private lateinit var startSeekBar: SeekBar
  private lateinit var endSeekBar: SeekBar
  private lateinit var startValueText: TextView
  private lateinit var endValueText: TextView
  private lateinit var previewButton: Button
  private lateinit var cancelButton: Button
  private lateinit var saveButton: Button
  private lateinit var progressBar: ProgressBar
  private lateinit var progressText: TextView

  private var player: ExoPlayer? = null
  // The running export and its output, so leaving the screen mid-export can stop it.
  private var exportTransformer: Transformer? = null
  private var exportOutputFile: File? = null
  /**
   * Stays 0 until metadata is read; setupVideo treats 0 as failure.
   */
  private var durationMs = 0L
  private var startMs = 0L
  private var endMs = 0L
  private var isExporting = false
  private var isPrepared = false
  private var controlsInitialized = false
  /**
   * Set while the clipped preview item loads, so its READY does not seek by startMs inside a
   * timeline that already begins at startMs.
   */
  private var suppressReadySeek = false
  private var isPreviewing = false
  /**
   * Seek-bar clamping keeps the selection at least this long whenever the video is long enough.
   */
  private val minTrimGapMs = 500L

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_trim_video)

    val sourceUriValue = intent.getStringExtra(EXTRA_SOURCE_URI)
    // A missing or blank extra finishes before bindViews, so no views are bound.
    if (sourceUriValue.isNullOrBlank()) {
      finishWithError("Missing source video")
      return
    }

    sourceUri = Uri.parse(sourceUriValue)
    bindViews()
    setupVideo()
    setupButtons()
  }

  override fun onPause() {
    super.onPause()
    stopPreviewPlayback(resetToStart = false)
  }

  override fun onDestroy() {
    // Views are not bound when the activity finished early for a missing source
    if (::playerView.isInitialized) {
      playerView.player = null
    }
    player?.release()
    player = null
    // An export still running is cancelled and its partial output deleted.
    if (isExporting) {
      exportTransformer?.cancel()
      exportOutputFile?.delete()
    }
    super.onDestroy()
  }

  private fun bindViews() {
    playerView = findViewById(R.id.playerView)
    selectionLabel = findViewById(R.id.selectionLabel)
    startSeekBar = findViewById(R.id.startSeekBar)
    endSeekBar = findViewById(R.id.endSeekBar)
    startValueText = findViewById(R.id.startValueText)
    endValueText = findViewById(R.id.endValueText)
    previewButton = findViewById(R.id.previewButton)
    cancelButton = findViewById(R.id.cancelButton)
    saveButton = findViewById(R.id.saveButton)
    progressBar = findViewById(R.id.progressBar)
    progressText = findViewById(R.id.progressText)
  }

  private fun setupVideo() {
    // readDurationMs returns 0 for any read failure, so failures take the same path as an empty
    // duration.
    durationMs = readDurationMs(sourceUri)

    if (durationMs <= 0L) {
      finishWithError("Could not read video duration")
      return
    }

    startMs = 0L
    endMs = durationMs

    player = ExoPlayer.Builder(this).build().also { exoPlayer ->
      playerView.player = exoPlayer
      exoPlayer.repeatMode = Player.REPEAT_MODE_OFF
      exoPlayer.playWhenReady = false
      exoPlayer.addListener(object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
          when (playbackState) {
            Player.STATE_READY -> {
              isPrepared = true
              // Every reload of a media item reaches READY again, so this flag makes seek-bar
              // setup run only once.
              if (!controlsInitialized) {
                controlsInitialized = true
                initializeSeekBars()
                updateTrimTexts()
              }
              // With the full source loaded, every READY moves the playhead to startMs, so the
              // view shows the first frame of the selection.
              if (!suppressReadySeek && !isPreviewing) {
                exoPlayer.seekTo(startMs)
              }
            }

            Player.STATE_ENDED -> {
              // The clipped preview ends at endMs; it then stops and reloads the source at
              // startMs.
              if (isPreviewing) {
                stopPreviewPlayback(resetToStart = true)
              }
            }
          }
        }
      })
    }

    loadBaseMediaItem(seekPositionMs = startMs)
  }

  private fun initializeSeekBars() {
    // Seek-bar progress is in milliseconds; the floor of 1 keeps max above 0.
    val maxValue = durationMs.toInt().coerceAtLeast(1)
    startSeekBar.max = maxValue
    endSeekBar.max = maxValue
    startSeekBar.progress = startMs.toInt()
    endSeekBar.progress = endMs.toInt()

    startSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) {
          return
        }
        // Example: with endMs 10000, dragging start to 9800 gives 9500. If endMs is under 500, the
        // upper clamp is negative and the lower clamp sets 0.
        startMs = progress.toLong()
          .coerceAtMost(endMs - minTrimGapMs)
          .coerceAtLeast(0L)
        // Setting progress in code calls onProgressChanged with fromUser false, which returns
        // early, so this snap-back does not recurse.
        if (startSeekBar.progress != startMs.toInt()) {
          startSeekBar.progress = startMs.toInt()
        }
        updateTrimTexts()
      }

      override fun onStartTrackingTouch(seekBar: SeekBar?) {
        stopPreviewPlayback(resetToStart = false)
      }

      override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Reloading the source leads to READY, which seeks to the new startMs.
        loadBaseMediaItem(seekPositionMs = startMs)
      }
    })

    endSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (!fromUser) {
          return
        }
        // Example: with startMs 2000, dragging end to 2200 gives 2500. With durationMs 2300, the
        // upper clamp then yields 2300, so near the end the gap can be under 500.
        endMs = progress.toLong()
          .coerceAtLeast(startMs + minTrimGapMs)
          .coerceAtMost(durationMs)
        if (endSeekBar.progress != endMs.toInt()) {
          endSeekBar.progress = endMs.toInt()
        }
        updateTrimTexts()
      }

      override fun onStartTrackingTouch(seekBar: SeekBar?) {
        stopPreviewPlayback(resetToStart = false)
      }

      override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Releasing the end bar also reloads at startMs, so the frame shows the selection start
        // rather than its end.
        loadBaseMediaItem(seekPositionMs = startMs)
      }
    })
  }

  private fun setupButtons() {
    previewButton.setOnClickListener {
      // Preview needs at least one READY and is blocked during export.
      if (isExporting || !isPrepared) {
        return@setOnClickListener
      }

      if (isPreviewing) {
        stopPreviewPlayback(resetToStart = true)
      } else {
        startPreviewPlayback()
      }
    }

    cancelButton.setOnClickListener {
      if (isExporting) {
        return@setOnClickListener
      }
      setResult(Activity.RESULT_CANCELED)
      finish()
    }

    saveButton.setOnClickListener {
      if (isExporting) {
        return@setOnClickListener
      }

      // A near-full selection returns the source URI without encoding.
      if (isEffectivelyUntrimmed()) {
        finishWithSuccess(sourceUri)
        return@setOnClickListener
      }

      exportTrimmedVideo()
    }
  }

  private fun startPreviewPlayback() {
    val exoPlayer = player ?: return
    isPreviewing = true
    updatePreviewButtonLabel()

    // Clipping makes the player stop at endMs, which raises STATE_ENDED for the listener.
    val clippedItem = MediaItem.Builder()
      .setUri(sourceUri)
      .setClippingConfiguration(
        MediaItem.ClippingConfiguration.Builder()
          .setStartPositionMs(startMs)
          .setEndPositionMs(endMs)
          .build()
      )
      .build()

    // Set before setMediaItem so the READY from this load already sees it.
    suppressReadySeek = true
    // Position 0 of the clipped item is startMs in the source.
    exoPlayer.setMediaItem(clippedItem, 0L)
    exoPlayer.prepare()
    exoPlayer.playWhenReady = true
    exoPlayer.play()
  }

  private fun stopPreviewPlayback(resetToStart: Boolean) {
    val exoPlayer = player ?: return
    // resetToStart picks startMs; otherwise the player's current position is used.
    val currentPosition = if (resetToStart) startMs else exoPlayer.currentPosition.coerceAtLeast(0L)
    // Cleared before reloading so the READY handler seeks to startMs again.
    isPreviewing = false
    exoPlayer.pause()
    exoPlayer.playWhenReady = false
    updatePreviewButtonLabel()
    loadBaseMediaItem(seekPositionMs = currentPosition)
  }

  private fun loadBaseMediaItem(seekPositionMs: Long) {
    val exoPlayer = player ?: return
    // Lets READY seek to startMs again once the full source is loaded.
    suppressReadySeek = false
    exoPlayer.setMediaItem(MediaItem.fromUri(sourceUri), seekPositionMs.coerceAtLeast(0L))
    exoPlayer.prepare()
    exoPlayer.playWhenReady = false
  }

  private fun exportTrimmedVideo() {
    val outputFile = createOutputFile()
    // Controls are disabled before the export starts, so the selection cannot change while it
    // runs.
    setExporting(true)
    stopPreviewPlayback(resetToStart = false)

    val clippingConfiguration = MediaItem.ClippingConfiguration.Builder()
      .setStartPositionMs(startMs)
      .setEndPositionMs(endMs)
      .build()

    val mediaItem = MediaItem.Builder()
      .setUri(sourceUri)
      .setClippingConfiguration(clippingConfiguration)
      .build()

    // A single-item sequence that keeps both the audio and video tracks.
    val sequence = EditedMediaItemSequence.withAudioAndVideoFrom(
      listOf(
        EditedMediaItem.Builder(mediaItem).build()
      )
    )

    val composition = Composition.Builder(sequence)
      .build()

    val transformer = Transformer.Builder(this)
      .addListener(object : Transformer.Listener {
        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
          // Both callbacks post to the UI thread because they change views and finish the
          // activity.
          runOnUiThread {
            setExporting(false)
            finishWithSuccess(Uri.fromFile(outputFile))
          }
        }

        override fun onError(
          composition: Composition,
          exportResult: ExportResult,
          exportException: ExportException
        ) {
          runOnUiThread {
            // The partial file is deleted before reporting; a null message falls back to a fixed
            // text.
            outputFile.delete()
            setExporting(false)
            finishWithError(exportException.localizedMessage ?: "Trim failed")
          }
        }
      })
      .build()

    // Kept so onDestroy can cancel the export and delete its file.
    exportTransformer = transformer
    exportOutputFile = outputFile
    transformer.start(composition, outputFile.absolutePath)
  }

  private fun setExporting(exporting: Boolean) {
    // isExporting is the gate checked by all three click handlers and by onDestroy.
    isExporting = exporting
    progressBar.visibility = if (exporting) View.VISIBLE else View.GONE
    progressText.visibility = if (exporting) View.VISIBLE else View.GONE
    previewButton.isEnabled = !exporting
    cancelButton.isEnabled = !exporting
    saveButton.isEnabled = !exporting
    startSeekBar.isEnabled = !exporting
    endSeekBar.isEnabled = !exporting
    updatePreviewButtonLabel()
  }

  private fun updatePreviewButtonLabel() {
    previewButton.text = if (isPreviewing) {
      "Stop preview"
    } else {
      getString(R.string.android_native_camera_trim_preview)
    }
  }

  private fun createOutputFile(): File {
    // mkdirs' result is ignored; if the directory is missing, createTempFile throws.
    val outputDir = File(cacheDir, "android-native-camera-trimmed")
    outputDir.mkdirs()
    // createTempFile makes a unique name, so repeated exports do not overwrite each other.
    return File.createTempFile("trimmed_video_", ".mp4", outputDir)
  }

  private fun updateTrimTexts() {
    startValueText.text = formatDuration(startMs)
    endValueText.text = formatDuration(endMs)
    selectionLabel.text = "Selected: ${formatDuration(startMs)} → ${formatDuration(endMs)} (${formatDuration(endMs - startMs)})"
  }

  // Selections within 100 ms of both ends return the source unchanged
  private fun isEffectivelyUntrimmed(): Boolean {
    // Example: with duration 10000, a selection of 80 to 9950 counts as untrimmed.
    return startMs <= 100L && (durationMs - endMs) <= 100L
  }

  private fun finishWithSuccess(uri: Uri) {
    val resultIntent = Intent().putExtra(EXTRA_RESULT_URI, uri.toString())
    setResult(Activity.RESULT_OK, resultIntent)
    finish()
  }

  private fun finishWithError(message: String) {
    // RESULT_FIRST_USER with a message under EXTRA_ERROR_MESSAGE separates failures from a user
    // cancel.
    setResult(Activity.RESULT_FIRST_USER, Intent().putExtra(EXTRA_ERROR_MESSAGE, message))
    finish()
  }

  private fun formatDuration(milliseconds: Long): String {
    // Example: 75300 ms gives 75.3 s, minutes 1 and remainder 15.3, formatted as "01:15.3"; width
    // 4 pads 5.0 to "05.0".
    val seconds = milliseconds / 1000.0
    val minutes = (seconds / 60).toInt()
    val remainderSeconds = seconds - (minutes * 60)
    return String.format(Locale.US, "%02d:%04.1f", minutes, remainderSeconds)
  }

  private fun readDurationMs(uri: Uri): Long {
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(this, uri)
      // A missing or non-numeric duration key also yields 0.
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    } catch (_: Exception) {
      0L
    } finally {
      // Release errors are swallowed so they cannot replace the value already returned.
      runCatching { retriever.release() }
    }
  }

  /**
   * Intent extra keys shared with the caller that starts this activity and reads its result.
   */
  companion object {
    const val EXTRA_SOURCE_URI = "extra_source_uri"
    const val EXTRA_RESULT_URI = "extra_result_uri"
    const val EXTRA_ERROR_MESSAGE = "extra_error_message"
  }
}
