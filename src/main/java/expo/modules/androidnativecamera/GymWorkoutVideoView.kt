/*
 * Hosts an ExoPlayer in a PlayerView with no controls and exposes it as an Expo view whose props
 * arrive through the setters. Each setter stores its value in a field first, so a later source
 * change can reapply looping, mute, rate and autoplay to the player. One Player.Listener turns
 * player callbacks into onLoad, onReadyForDisplay, onError and onPlaybackStatusUpdate events, and
 * emitStatus builds a full snapshot each time. release must be the last call: it sets the released
 * flag, after which the setters and emitStatus leave the player alone.
 */
package expo.modules.androidnativecamera

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class GymWorkoutVideoView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  val onLoadStart by EventDispatcher<Unit>()
  val onLoad by EventDispatcher<Bundle>()
  val onReadyForDisplay by EventDispatcher<Bundle>()
  val onError by EventDispatcher<Bundle>()
  val onPlaybackStatusUpdate by EventDispatcher<Bundle>()

  /**
   * Owned by this view and freed only through release, which first detaches it from playerView.
   */
  private val player: ExoPlayer = ExoPlayer.Builder(context).build()
  private val playerView: PlayerView = PlayerView(context).apply {
    useController = false
    setBackgroundColor(Color.BLACK)
    setShutterBackgroundColor(Color.TRANSPARENT)
    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    keepScreenOn = true
    // Keeps the last shown frame when the player is reset, so the view does not go blank between
    // sources.
    setKeepContentOnPlayerReset(true)
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
  }

  private var sourceUri: String? = null
  private var shouldPlay = true
  private var isLooping = true
  private var isMuted = false
  private var playbackRate = 1f
  /**
   * Set on the first STATE_READY for a source and cleared by setSourceUri, so onLoad fires at most
   * once per source.
   */
  private var isLoaded = false
  /**
   * These stay 0 until onVideoSizeChanged reports a size, so early bundles carry 0x0 and
   * "portrait".
   */
  private var naturalWidth = 0
  private var naturalHeight = 0
  /**
   * Never cleared once set, because the released player cannot be used again.
   */
  private var released = false

  override val shouldUseAndroidLayout = true

  init {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(Color.BLACK)
    clipToOutline = true
    playerView.player = player
    addView(playerView)

    // Matches the isLooping default of true; setSourceUri reapplies the stored flags for each new
    // item.
    player.repeatMode = Player.REPEAT_MODE_ALL
    player.volume = 1f
    player.playWhenReady = shouldPlay
    player.addListener(object : Player.Listener {
      override fun onPlaybackStateChanged(playbackState: Int) {
        // The isLoaded guard keeps later returns to READY, such as after rebuffering, from firing
        // onLoad again.
        if (playbackState == Player.STATE_READY && !isLoaded) {
          isLoaded = true
          onLoad(loadBundle())
          onReadyForDisplay(readyBundle())
        }
        emitStatus()
      }

      override fun onIsPlayingChanged(isPlaying: Boolean) {
        emitStatus()
      }

      override fun onIsLoadingChanged(isLoading: Boolean) {
        emitStatus()
      }

      override fun onVideoSizeChanged(videoSize: VideoSize) {
        naturalWidth = videoSize.width
        naturalHeight = videoSize.height
        // Before the first load the size goes out with onLoad; after it, each size change sends a
        // fresh onReadyForDisplay.
        if (isLoaded) {
          onReadyForDisplay(readyBundle())
        }
      }

      override fun onPlayerError(error: PlaybackException) {
        onError(Bundle().apply {
          putString("message", error.localizedMessage ?: "Video playback failed")
          putString("code", error.errorCodeName)
        })
        emitStatus()
      }
    })
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Resumes playback that onDetachedFromWindow paused, but only when autoplay is wanted and a
    // source is set.
    if (!released && shouldPlay && sourceUri != null) {
      player.playWhenReady = true
      player.play()
    }
  }

  override fun onDetachedFromWindow() {
    player.pause()
    super.onDetachedFromWindow()
  }

  fun setSourceUri(nextUri: String?) {
    if (released) return
    // Blank strings count as no source, so "" and "  " clear the player just as null does.
    val normalized = nextUri?.takeIf { it.isNotBlank() }
    // An unchanged uri is ignored, so re-rendering with the same value does not restart the video.
    if (sourceUri == normalized) return
    sourceUri = normalized
    isLoaded = false
    naturalWidth = 0
    naturalHeight = 0

    if (normalized == null) {
      player.stop()
      player.clearMediaItems()
      emitStatus()
      return
    }

    onLoadStart(Unit)
    player.setMediaItem(MediaItem.fromUri(Uri.parse(normalized)))
    // Props may have arrived before any source, so the stored flags are pushed to the player
    // before prepare.
    player.repeatMode = if (isLooping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
    player.volume = if (isMuted) 0f else 1f
    player.setPlaybackSpeed(playbackRate)
    player.playWhenReady = shouldPlay
    player.prepare()
    emitStatus()
  }

  fun setShouldPlay(nextShouldPlay: Boolean) {
    shouldPlay = nextShouldPlay
    if (released) return
    player.playWhenReady = nextShouldPlay
    // With no source the player is paused even when nextShouldPlay is true.
    if (nextShouldPlay && sourceUri != null) player.play() else player.pause()
    emitStatus()
  }

  fun setLooping(nextIsLooping: Boolean) {
    isLooping = nextIsLooping
    if (!released) player.repeatMode = if (nextIsLooping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
  }

  fun setMuted(nextIsMuted: Boolean) {
    isMuted = nextIsMuted
    if (!released) player.volume = if (nextIsMuted) 0f else 1f
  }

  fun setRate(nextRate: Double?) {
    playbackRate = normalizePlaybackRate(nextRate)
    if (!released) {
      player.setPlaybackSpeed(playbackRate)
      emitStatus()
    }
  }

  fun setResizeMode(mode: String?) {
    playerView.resizeMode = when (mode) {
      "contain" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
      "stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
      else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }
  }

  fun release() {
    if (released) return
    released = true
    playerView.player = null
    player.release()
  }

  private fun emitStatus() {
    if (released) return
    onPlaybackStatusUpdate(Bundle().apply {
      putBoolean("isLoaded", isLoaded)
      // Counts as buffering both in STATE_BUFFERING and while the player is still loading ahead
      // during playback.
      putBoolean("isBuffering", player.playbackState == Player.STATE_BUFFERING || player.isLoading)
      putBoolean("shouldPlay", shouldPlay)
      putBoolean("isPlaying", player.isPlaying)
      putBoolean("isMuted", isMuted)
      putBoolean("isLooping", isLooping)
      putDouble("rate", playbackRate.toDouble())
      putDouble("positionMillis", player.currentPosition.toDouble())
      // ExoPlayer reports an unknown duration as C.TIME_UNSET, a negative value, which is sent as
      // 0.
      putDouble("durationMillis", player.duration.takeIf { it >= 0L }?.toDouble() ?: 0.0)
    })
  }

  private fun normalizePlaybackRate(nextRate: Double?): Float {
    // Null, NaN, infinite, zero and negative rates fall back to 1.0 before clamping; for example
    // 8.0 becomes 4.0, 0.1 becomes 0.25, and -1 becomes 1.0.
    val rate = nextRate?.takeIf { it.isFinite() && it > 0 } ?: 1.0
    return rate.coerceIn(0.25, 4.0).toFloat()
  }

  private fun loadBundle() = Bundle().apply {
    putBoolean("isLoaded", true)
    putDouble("durationMillis", player.duration.takeIf { it >= 0L }?.toDouble() ?: 0.0)
    putBundle("naturalSize", naturalSizeBundle())
  }

  private fun readyBundle() = Bundle().apply {
    putBundle("naturalSize", naturalSizeBundle())
  }

  private fun naturalSizeBundle() = Bundle().apply {
    putInt("width", naturalWidth)
    putInt("height", naturalHeight)
    // Square sizes, including the 0x0 default, are labelled portrait.
    putString("orientation", if (naturalWidth > naturalHeight) "landscape" else "portrait")
  }
}
