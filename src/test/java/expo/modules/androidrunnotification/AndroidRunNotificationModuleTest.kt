/*
 * Robolectric tests of the run notification module's `update` function. Each test posts a
 * notification straight through NotificationManager on a chosen channel, then calls `update`. Only
 * a notification on the live-run-location channel is rewritten in place and gives true; with none
 * there, the result is false.
 */
package expo.modules.androidrunnotification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.talraren.gymapp.awaitOnMain
import com.talraren.gymapp.host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidRunNotificationModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val notification = host(AndroidRunNotificationModule())

  /**
   * The channel is created before notify so the notification is attached to that channel id, which
   * is what `update` looks for.
   */
  private fun post(channelId: String, id: Int) {
    manager.createNotificationChannel(NotificationChannel(channelId, "Run", NotificationManager.IMPORTANCE_LOW))
    manager.notify(
      id,
      Notification.Builder(context, channelId).setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle("Starting").setCategory(Notification.CATEGORY_SERVICE).build(),
    )
  }

  /**
   * Judging by the `when` check below, 125.0 is elapsed seconds and true turns the chronometer on.
   */
  private fun update() = notification.call("update", "Run · 2.1 km", "Pace 5:10\nHeart 150", 125.0, true).awaitOnMain()

  @Test
  fun updateRewritesTheLiveRunLocationNotification() {
    post("expo:gymapp-live-run-location", 7)
    assertEquals(true, update())
    // The rewrite keeps the original id, 7, rather than posting a second notification.
    val updated = manager.activeNotifications.single { it.id == 7 }.notification
    assertEquals("Run · 2.1 km", updated.extras.getString(Notification.EXTRA_TITLE))
    // Only the first line of the two-line body, "Pace 5:10", becomes EXTRA_TEXT.
    assertEquals("Pace 5:10", updated.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertTrue(updated.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    // `when` is set at least 125 s before now, so a chronometer counting from it starts at 2:05.
    assertTrue(System.currentTimeMillis() - updated.`when` >= 125_000L)
  }

  @Test
  fun updateIsFalseWithoutALocationServiceNotification() {
    post("other-channel", 8)
    // `update()` returns Any?, hence the cast.
    assertFalse(update() as Boolean)
  }
}
