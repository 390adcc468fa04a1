/*
 * Robolectric tests that drive the camera module's three workout views the way the JS side would,
 * through ModuleHost: a single video, a three-slot playlist and a controls panel. Each test
 * creates a view by name, sets props, and records every forwarded event in order in `events`.
 * Private fields (`player`, `slots`, `spec`) are read by reflection, so renaming them breaks these
 * tests. Video tests copy a bundled clip into the cache and pump the main looper until ExoPlayer's
 * asynchronous callbacks arrive.
 */
package expo.modules.androidnativecamera

import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import com.talraren.gymapp.MainActivity
import com.talraren.gymapp.host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WorkoutViewsTest {
  /**
   * JUnit builds a new test-class instance for each test, so every test gets its own activity,
   * host and empty event list.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val camera = host(AndroidNativeCameraModule(), activity)
  private val events = mutableListOf<Pair<String, Any?>>()

  /**
   * ModuleHost forwards only events listed in the view definition, so anything undeclared never
   * reaches this list.
   */
  private fun view(name: String) = camera.createView(name, activity) { event, payload -> events += event to payload }

  /**
   * Copies the same `/clip.mp4` resource under the given name, so "a.mp4" and "b.mp4" are distinct
   * file URIs with identical content.
   */
  private fun clip(name: String): String {
    val file = File(activity.cacheDir, name)
    javaClass.getResourceAsStream("/clip.mp4")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    return Uri.fromFile(file).toString()
  }

  /** ExoPlayer runs on its own thread and reports on the main looper. */
  private fun awaitEvent(name: String) {
    // Loops for at most 10 s: idling the main looper delivers posted player callbacks, and the
    // short sleep lets the playback thread post more. On timeout the message lists the distinct
    // event names seen so far.
    val deadline = System.currentTimeMillis() + 10_000
    while (events.none { it.first == name }) {
      check(System.currentTimeMillis() < deadline) { "No $name; got ${events.map { it.first }.distinct()}" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  /**
   * Throws NoSuchElementException if no status update has been recorded yet.
   */
  private fun lastStatus() = events.last { it.first == "onPlaybackStatusUpdate" }.second as Bundle

  @Test
  fun videoViewLoadsItsSourceHonoursPropsAndIsReleasedWhenDestroyed() {
    val video = view("GymWorkoutVideoView")
    camera.setProp(video, "sourceUri", clip("a.mp4"))
    // onLoadStart must be the very first event, emitted before the player has finished loading.
    assertEquals("onLoadStart", events.first().first)
    awaitEvent("onLoad")
    assertTrue((events.first { it.first == "onLoad" }.second as Bundle).getBoolean("isLoaded"))

    camera.setProp(video, "isMuted", true)
    camera.setProp(video, "isLooping", false)
    camera.setProp(video, "rate", 8.0)
    val player = ReflectionHelpers.getField<ExoPlayer>(video, "player")
    assertEquals(0f, player.volume)
    lastStatus().let {
      assertTrue(it.getBoolean("isMuted"))
      assertFalse(it.getBoolean("isLooping"))
      // The requested rate of 8.0 comes back as 4.0, so the view is expected to cap the rate at 4.
      assertEquals(4.0, it.getDouble("rate"), 0.0)
    }

    camera.destroyView(video)
    // After destroyView, a later setRate must add no event; the count taken here shows that the
    // released view stays silent.
    val count = events.size
    (video as GymWorkoutVideoView).setRate(1.0)
    assertEquals(count, events.size)
  }

  @Test
  fun playlistPlaysOnlyTheCurrentSpecAndSwapsWhenItChanges() {
    val playlist = view("GymWorkoutPlaylistVideoView")
    val a = clip("a.mp4")
    val b = clip("b.mp4")
    camera.setProp(playlist, "previousSpec", "prev\n$a")
    camera.setProp(playlist, "nextSpec", "next\n$b")
    // A spec without a newline is a bare URI, and the status reports that URI itself as the
    // sourceKey; the other specs are "key\nURI".
    camera.setProp(playlist, "currentSpec", b)
    awaitEvent("onLoad")
    assertEquals(b, lastStatus().getString("sourceKey"))

    fun players() = ReflectionHelpers.getField<Map<String, Any>>(playlist, "slots").values
      .associate { ReflectionHelpers.getField<Any>(it, "spec").toString() to ReflectionHelpers.getField<ExoPlayer>(it, "player") }
    // One slot each for the previous, next and current specs.
    assertEquals(3, players().size)
    players().forEach { (spec, player) ->
      val current = spec.contains("key=$b")
      assertEquals(current, player.playWhenReady)
      if (!current) assertEquals(0f, player.volume)
    }

    // Clearing first means the next recorded event must be the onLoadStart caused by the swap.
    events.clear()
    camera.setProp(playlist, "currentSpec", "next\n$b")
    assertEquals("onLoadStart", events.first().first)
    assertEquals("next", lastStatus().getString("sourceKey"))
    // The trailing comma keeps "key=next," from matching a longer key that merely starts with
    // "next".
    assertTrue(players().filterKeys { it.contains("key=next,") }.values.single().playWhenReady)

    camera.destroyView(playlist)
    // Destroying the view empties its slot map.
    assertTrue(ReflectionHelpers.getField<Map<String, Any>>(playlist, "slots").isEmpty())
  }

  @Test
  fun controlsRenderThePayloadAndSendTheirEvents() {
    val controls = view("GymWorkoutControlsView") as ViewGroup
    camera.setProp(
      controls, "payloadJson",
      """{"title":"Bench press","collapsed":false,"hasPrevious":true,"hasNext":false,
         "metrics":[{"key":"reps","label":"Reps","value":"8"}]}""",
    )
    // Header children by index: 0 previous, 1 title, 2 collapse chevron, 3 next.
    val header = controls.getChildAt(0) as ViewGroup
    assertEquals("Bench press", (header.getChildAt(1) as TextView).text.toString())
    header.getChildAt(0).performClick()
    // hasNext is false, so this click sends nothing; the expected event list below therefore has
    // no onNext.
    header.getChildAt(3).performClick()
    header.getChildAt(2).performClick()
    val field = (controls.getChildAt(1) as ViewGroup).findViewWithTag<EditText>("reps")
    val now = SystemClock.uptimeMillis()
    // The touch-down on the metric field sends onMetricPress, and IME_ACTION_DONE then commits the
    // edited text as onMetricCommit.
    field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    field.setText("10")
    field.onEditorAction(EditorInfo.IME_ACTION_DONE)

    assertEquals(listOf("onPrevious", "onToggleCollapsed", "onMetricPress", "onMetricCommit"), events.map { it.first })
    // The toggle reports the new state, true, flipped from the payload's false.
    assertTrue((events[1].second as Bundle).getBoolean("collapsed"))
    assertEquals("reps", (events[2].second as Bundle).getString("key"))
    assertEquals("10", (events[3].second as Bundle).getString("value"))

    camera.setProp(controls, "payloadJson", "{not json")
    // Malformed JSON leaves the last rendered payload in place.
    assertEquals("Bench press", (header.getChildAt(1) as TextView).text.toString())
    // A layout and a single draw clear the chevron's dirty flag, so isDirty below can only come
    // from a new invalidation.
    val collapse = header.getChildAt(2).apply { layout(0, 0, 48, 48); draw(Canvas()) }
    camera.setProp(controls, "payloadJson", """{"title":"Row","collapsed":true,"hasNext":true,"metrics":[{"key":"reps"}]}""")
    // With collapsed set to true, no metric rows are built, even though the payload lists one.
    assertEquals(0, (controls.getChildAt(1) as ViewGroup).childCount)
    // The chevron turning down redraws its view.
    assertTrue(collapse.isDirty)
    header.getChildAt(3).performClick()
    assertEquals("onNext", events.last().first)
    camera.setProp(controls, "payloadJson", null)
    // A null payload hides the whole header.
    assertEquals(View.GONE, header.visibility)
    // Neither the malformed nor the null payload raised onError.
    assertNull(events.firstOrNull { it.first == "onError" })
  }
}
