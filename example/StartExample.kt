// The start: Robolectric launches the app's launcher activity from the manifest, then this example
// does the Expo host's part: it makes the four modules with an AppContext, runs their activity
// contract registration, lists their functions and views, and calls a few functions.
// Run with: mvn -q test -Dtest=StartExample
package example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import expo.modules.androidchatviewport.AndroidChatViewportModule
import expo.modules.androidnativecamera.AndroidNativeCameraModule
import expo.modules.androidrunnotification.AndroidRunNotificationModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.orizoolmandroid.OrizoOlmAndroidModule
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val application = RuntimeEnvironment.getApplication()
    // getLaunchIntentForPackage resolves the activity the manifest marks as launcher; the two !!
    // make the test fail at once if the manifest has none or the intent names no component.
    val launch: Intent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
    // setup() takes the activity through create, start, post-create, resume and visible, so it is
    // already resumed when the AppContext receives it.
    val activity = Robolectric.buildActivity(launcher, launch).setup().get()
    println("Launched ${activity.javaClass.name} (theme ${activity.resources.getResourceEntryName(activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)})")

    val appContext = AppContext(application, activity)
    val hosts = listOf(
      AndroidNativeCameraModule(),
      AndroidChatViewportModule(),
      AndroidRunNotificationModule(),
      OrizoOlmAndroidModule(),
    ).map { ModuleHost(it, appContext) }
    // Each host registers its activity contracts before its definition is read and before any of
    // its functions is called.
    hosts.forEach { host ->
      host.registerActivityContracts()
      val definition = host.definition
      println("Module ${definition.name}: functions ${definition.functions.keys.sorted()}, views ${definition.views.keys.sorted()}")
    }
    // The names follow the order of the list above (camera, chat, run, olm); reordering that list
    // changes which module each name refers to.
    val (camera, chat, run, olm) = hosts
    println("AndroidRunNotification.update -> ${run.call("update", "Run", "5 km", 1500.0, true).result()} (no live-run notification is showing)")
    println("OrizoOlmAndroid.bootstrap -> ${olm.call("bootstrap", """{"accountId":"example"}""").result()}")
    println("OrizoOlmAndroid.hasAccount -> ${olm.call("hasAccount", """{"accountId":"example"}""").result()}")
    println("AndroidNativeCamera.getExerciseUploadJobs -> ${camera.call("getExerciseUploadJobs").result()}")
    val view = chat.createView("ChatViewportAnchorView", activity)
    println("AndroidChatViewport made ${view.javaClass.simpleName}")
    // Every host is destroyed before the test returns.
    hosts.forEach { it.destroy() }
  }

  /**
   * Async calls may post work to the main looper, which Robolectric runs only when it is idled, so
   * the loop idles it every 5 ms until the Deferred completes; a Deferred that never completes
   * keeps this loop running forever.
   */
  private fun <T> Deferred<T>.result(): T {
    while (!isCompleted) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    // isCompleted is already true, so runBlocking returns at once; await hands back the value or
    // rethrows the call's failure.
    return runBlocking { await() }
  }
}
