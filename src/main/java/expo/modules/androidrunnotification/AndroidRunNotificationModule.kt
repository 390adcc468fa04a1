/*
 * Lets JavaScript rewrite the ongoing run-location notification through "update". It finds an
 * active service-category notification whose channel id ends with the suffix, recovers a builder
 * from it, and applies the new title, body and timing. It then reposts the notification under the
 * same tag and id, so it replaces the original. It returns false when there is no context, no
 * manager or no matching notification.
 */
package expo.modules.androidrunnotification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AndroidRunNotificationModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("AndroidRunNotification")

    Function("update") { title: String, body: String, elapsedSeconds: Int, showChronometer: Boolean ->
      updateLocationNotification(title, body, elapsedSeconds, showChronometer)
    }
  }

  private fun updateLocationNotification(
    title: String,
    body: String,
    elapsedSeconds: Int,
    showChronometer: Boolean,
  ): Boolean {
    val context = appContext.reactContext ?: return false
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      ?: return false
    val target = notificationManager.activeNotifications.firstOrNull { statusBarNotification ->
      val notification = statusBarNotification.notification
      notification.category == Notification.CATEGORY_SERVICE &&
        notification.channelId?.endsWith(LOCATION_CHANNEL_SUFFIX) == true
    } ?: return false

    val updated = Notification.Builder
      .recoverBuilder(context, target.notification)
      .setContentTitle(title)
      .setContentText(body.lineSequence().firstOrNull().orEmpty())
      .setStyle(Notification.BigTextStyle().bigText(body))
      .setCategory(Notification.CATEGORY_SERVICE)
      .setOngoing(true)
      .setAutoCancel(false)
      .setOnlyAlertOnce(true)
      .setWhen(System.currentTimeMillis() - elapsedSeconds.coerceAtLeast(0) * 1000L)
      .setUsesChronometer(showChronometer)
      .setShowWhen(showChronometer)

    target.notification.contentIntent?.let { pendingIntent ->
      updated.setContentIntent(pendingIntent)
    }

    notificationManager.notify(target.tag, target.id, updated.build())
    return true
  }

  companion object {
    private const val LOCATION_CHANNEL_SUFFIX = ":gymapp-live-run-location"
  }
}
