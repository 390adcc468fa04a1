/*
 * Shows the current entry of a playlist in one PlayerView while keeping ExoPlayer instances
 * prepared for the previous and next entries. Each of the three spec setters parses its string and
 * calls reconcileSlots. That call keeps one slot per distinct spec and releases the rest, then
 * applyPlaybackState puts the current slot's player in the view, plays or pauses it by shouldPlay,
 * and mutes and pauses the other slots. Each slot's listener sends load, ready, size, error and
 * status events only while its spec is the current one. After release, the slot-handling paths
 * return early and no players remain.
 */
package expo.modules.androidnativecamera

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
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

class GymWorkoutPlaylistVideoView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  /**
   * The one visible surface; only the active slot's player is attached to it, and keeping content
   * on player reset holds the last frame while players are swapped.
   */
  private val playerView = PlayerView(context).apply {
    useController = false
    setBackgroundColor(Color.BLACK)
    setShutterBackgroundColor(Color.TRANSPARENT)
    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    keepScreenOn = true
    setKeepContentOnPlayerReset(true)
    layoutParams = LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
  }
  /**
   * Keyed by SourceSpec.identity; reconcileSlots leaves at most three entries, one per distinct
   * previous, current or next spec.
   */
  private val slots = linkedMapOf<String, PlayerSlot>()

  private var previousSpec: SourceSpec? = null
  private var currentSpec: SourceSpec? = null
  private var nextSpec: SourceSpec? = null
  private var shouldPlay = true
  private var isLooping = true
  private var isMuted = false
  /**
   * Identity of the slot attached to playerView, or null when none is attached, so the next
   * applyPlaybackState treats the current slot as newly active.
   */
  private var activeIdentity: String? = null
  /**
   * Once true it is never reset; reconcileSlots, applyPlaybackState and emitStatus then return at
   * once.
   */
  private var released = false

  val onLoadStart by EventDispatcher<Unit>()
  val onLoad by EventDispatcher<Bundle>()
  val onReadyForDisplay by EventDispatcher<Bundle>()
  val onError by EventDispatcher<Bundle>()
  val onPlaybackStatusUpdate by EventDispatcher<Bundle>()

  override val shouldUseAndroidLayout = true

  init {
    orientation = VERTICAL
    setBackgroundColor(Color.BLACK)
    clipToOutline = true
    addView(playerView)
  }

  /**
   * Reattaching resumes the active player per shouldPlay, undoing the pause done on detach.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (!released) {
      applyPlaybackState()
    }
  }

  override fun onDetachedFromWindow() {
    // Players are paused, not released, so they stay prepared for a later reattach.
    slots.values.forEach { it.player.pause() }
    super.onDetachedFromWindow()
  }

  fun setCurrentSpec(value: String?) {
    currentSpec = parseSpec(value)
    reconcileSlots()
  }

  fun setPreviousSpec(value: String?) {
    previousSpec = parseSpec(value)
    reconcileSlots()
  }

  fun setNextSpec(value: String?) {
    nextSpec = parseSpec(value)
    reconcileSlots()
  }

  fun setShouldPlay(nextShouldPlay: Boolean) {
    shouldPlay = nextShouldPlay
    if (!released) {
      applyPlaybackState()
    }
  }

  /**
   * Set on every slot, preloaded ones included, so a slot promoted to current already loops
   * correctly.
   */
  fun setLooping(nextIsLooping: Boolean) {
    isLooping = nextIsLooping
    if (!released) {
      slots.values.forEach { slot ->
        slot.player.repeatMode = if (nextIsLooping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
      }
    }
  }

  fun setMuted(nextIsMuted: Boolean) {
    isMuted = nextIsMuted
    if (!released) {
      // Only the active player follows the flag; inactive slots are held at volume 0 by
      // applyPlaybackState.
      slots[activeIdentity]?.player?.volume = if (nextIsMuted) 0f else 1f
    }
  }

  fun setResizeMode(mode: String?) {
    // Null or unknown modes fall back to zoom, the same as the initial value.
    playerView.resizeMode = when (mode) {
      "contain" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
      "stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
      else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }
  }

  /**
   * Repeat calls do nothing; the view is detached before its player is released.
   */
  fun release() {
    if (released) return
    released = true
    playerView.player = null
    slots.values.forEach { it.release() }
    slots.clear()
  }

  // A spec is "key\nuri"; without a newline the whole value is used as both key and uri,
  // and a blank key falls back to the uri.
  private fun parseSpec(value: String?): SourceSpec? {
    // Null or blank input clears that position. For example "a\nfile.mp4" gives key "a",
    // "\nfile.mp4" gives key "file.mp4", and "a\n" gives null.
    val raw = value?.takeIf { it.isNotBlank() } ?: return null
    val separator = raw.indexOf('\n')
    if (separator < 0) return SourceSpec(raw, raw)
    val key = raw.substring(0, separator).ifBlank { raw.substring(separator + 1) }
    val uri = raw.substring(separator + 1)
    if (uri.isBlank()) return null
    return SourceSpec(key, uri)
  }

  /**
   * Order is previous, current, next; if two positions hold the same spec, one slot serves both.
   */
  private fun desiredSpecs(): List<SourceSpec> = listOfNotNull(previousSpec, currentSpec, nextSpec)
    .distinctBy { it.identity }

  private fun reconcileSlots() {
    if (released) return

    val desired = desiredSpecs()
    val desiredIdentities = desired.map { it.identity }.toSet()

    // Existing slots are reused, so a spec moving from next to current keeps its already-prepared
    // player.
    desired.forEach { spec ->
      if (!slots.containsKey(spec.identity)) {
        slots[spec.identity] = PlayerSlot(spec)
      }
    }

    // Keys are copied into a list first so the map is not changed while it is being iterated.
    val removeIds = slots.keys.filter { it !in desiredIdentities }
    removeIds.forEach { identity ->
      if (identity == activeIdentity) {
        playerView.player = null
        activeIdentity = null
      }
      slots.remove(identity)?.release()
    }

    applyPlaybackState()
  }

  private fun applyPlaybackState() {
    if (released) return
    // With no current spec, the view is detached and every player is paused but kept prepared.
    val activeSpec = currentSpec?.identity?.let { slots[it] } ?: run {
      activeIdentity = null
      playerView.player = null
      slots.values.forEach { it.player.playWhenReady = false; it.player.pause() }
      return
    }

    val changedActive = activeIdentity != activeSpec.spec.identity
    if (changedActive) {
      onLoadStart(Unit)
      activeIdentity = activeSpec.spec.identity
      playerView.player = activeSpec.player
      // A promoted slot may hold a position from earlier playback, so it restarts from zero.
      activeSpec.player.seekTo(0)
      // Slots prepare in their own init, so this runs only for a player back in the idle state,
      // such as after a playback error.
      if (activeSpec.player.playbackState == Player.STATE_IDLE) {
        activeSpec.player.prepare()
      }
    }

    // Inactive slots stay prepared but silent and paused, ready to be switched in.
    slots.values.forEach { slot ->
      slot.player.repeatMode = if (isLooping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
      if (slot == activeSpec) {
        slot.player.volume = if (isMuted) 0f else 1f
        slot.player.playWhenReady = shouldPlay
        if (shouldPlay) {
          slot.player.play()
        } else {
          slot.player.pause()
        }
      } else {
        slot.player.volume = 0f
        slot.player.playWhenReady = false
        slot.player.pause()
      }
    }

    // A slot that reached READY before it became current skipped onLoad in its listener, so the
    // events are sent here; a slot not yet loaded sends them from its listener later.
    if (changedActive && activeSpec.isLoaded) {
      onLoad(loadBundle(activeSpec))
      onReadyForDisplay(readyBundle(activeSpec))
    }
    emitStatus(activeSpec)
  }

  /**
   * Compares with currentSpec rather than activeIdentity, so events follow the requested spec.
   */
  private fun isCurrentSlot(slot: PlayerSlot): Boolean = slot.spec.identity == currentSpec?.identity

  private fun emitStatus(slot: PlayerSlot) {
    if (released) return
    val player = slot.player
    onPlaybackStatusUpdate(Bundle().apply {
      putBoolean("isLoaded", slot.isLoaded)
      putBoolean("isBuffering", player.playbackState == Player.STATE_BUFFERING || player.isLoading)
      putBoolean("shouldPlay", shouldPlay)
      putBoolean("isPlaying", player.isPlaying)
      putBoolean("isMuted", isMuted)
      putBoolean("isLooping", isLooping)
      putString("sourceKey", slot.spec.key)
      putString("sourceUri", slot.spec.uri)
      putDouble("positionMillis", player.currentPosition.toDouble())
      // An unknown duration is negative in ExoPlayer and is reported as 0.
      putDouble("durationMillis", player.duration.takeIf { it >= 0L }?.toDouble() ?: 0.0)
    })
  }

  private fun loadBundle(slot: PlayerSlot): Bundle = Bundle().apply {
    putBoolean("isLoaded", true)
    putString("sourceKey", slot.spec.key)
    putString("sourceUri", slot.spec.uri)
    putDouble("durationMillis", slot.player.duration.takeIf { it >= 0L }?.toDouble() ?: 0.0)
    putBundle("naturalSize", naturalSizeBundle(slot))
  }

  private fun readyBundle(slot: PlayerSlot): Bundle = Bundle().apply {
    putString("sourceKey", slot.spec.key)
    putString("sourceUri", slot.spec.uri)
    putBundle("naturalSize", naturalSizeBundle(slot))
  }

  private fun naturalSizeBundle(slot: PlayerSlot): Bundle = Bundle().apply {
    val width = slot.naturalWidth
    val height = slot.naturalHeight
    putInt("width", width)
    putInt("height", height)
    // Square sizes and the unset 0x0 size both count as portrait.
    putString("orientation", if (width > height) "landscape" else "portrait")
  }

  /**
   * Inner class, so it reads the view's isLooping and isMuted and sends through the view's event
   * dispatchers.
   */
  private inner class PlayerSlot(val spec: SourceSpec) {
    val player: ExoPlayer = ExoPlayer.Builder(context)
      .build()
      .apply {
        repeatMode = if (isLooping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        volume = if (isMuted) 0f else 1f
        playWhenReady = false
        setMediaItem(MediaItem.fromUri(Uri.parse(spec.uri)))
        addListener(object : Player.Listener {
          override fun onPlaybackStateChanged(playbackState: Int) {
            // isLoaded flips once per slot; later READY transitions, such as after buffering, only
            // send a status update.
            if (playbackState == Player.STATE_READY && !isLoaded) {
              isLoaded = true
              if (isCurrentSlot(this@PlayerSlot)) {
                onLoad(loadBundle(this@PlayerSlot))
                onReadyForDisplay(readyBundle(this@PlayerSlot))
              }
            }
            if (isCurrentSlot(this@PlayerSlot)) emitStatus(this@PlayerSlot)
          }

          override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isCurrentSlot(this@PlayerSlot)) emitStatus(this@PlayerSlot)
          }

          override fun onIsLoadingChanged(isLoading: Boolean) {
            if (isCurrentSlot(this@PlayerSlot)) emitStatus(this@PlayerSlot)
          }

          // The size is stored even while the slot is inactive, so the load bundles later sent for
          // it carry real dimensions.
          override fun onVideoSizeChanged(videoSize: VideoSize) {
            naturalWidth = videoSize.width
            naturalHeight = videoSize.height
            if (isLoaded && isCurrentSlot(this@PlayerSlot)) {
              onReadyForDisplay(readyBundle(this@PlayerSlot))
            }
          }

          // Errors of inactive slots are kept in lastError but not reported.
          override fun onPlayerError(error: PlaybackException) {
            lastError = error
            if (isCurrentSlot(this@PlayerSlot)) {
              onError(Bundle().apply {
                putString("message", error.localizedMessage ?: "Video playback failed")
                putString("code", error.errorCodeName)
                putString("sourceKey", spec.key)
                putString("sourceUri", spec.uri)
              })
              emitStatus(this@PlayerSlot)
            }
          }
        })
      }

    var isLoaded = false
    var naturalWidth = 0
    var naturalHeight = 0
    var lastError: PlaybackException? = null

    // Prepared once every field is set: the listener can run at once and read them.
    init {
      player.prepare()
    }

    fun release() {
      player.release()
    }
  }

  data class SourceSpec(val key: String, val uri: String) {
    val identity: String = "$key\u0000$uri"
  }
}
