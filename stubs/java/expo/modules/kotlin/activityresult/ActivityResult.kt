// Stand-in for Expo modules core's activity-result API: launch(input) starts the contract's intent
// from the current activity and resumes with parseResult of the result it gets back.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import expo.modules.kotlin.AppContext
import java.io.Serializable
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

interface AppContextActivityResultContract<I : Serializable, out O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

class AppContextActivityResultCaller(private val appContext: AppContext) {
  /** The fallback is for results that reach a recreated activity; this host keeps its activity. */
  fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
    @Suppress("UNUSED_PARAMETER") fallbackCallback: (I, O) -> Unit,
  ) = AppContextActivityResultLauncher(appContext, contract)
}

class AppContextActivityResultLauncher<I : Serializable, O>(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
) {
  suspend fun launch(input: I): O = withContext(Dispatchers.Main) {
    val activity = appContext.currentActivity as? ComponentActivity
      ?: throw IllegalStateException("No current activity to launch from")
    suspendCancellableCoroutine { continuation ->
      lateinit var launcher: ActivityResultLauncher<I>
      // Each launch registers a new key with the activity's registry and unregisters it once the
      // result arrives, whereas Expo registers launchers while the contracts are registered,
      // before the activity starts.
      launcher = activity.activityResultRegistry.register(
        "expo-activity-result-${nextKey.incrementAndGet()}",
        object : ActivityResultContract<I, O>() {
          override fun createIntent(context: Context, input: I) = contract.createIntent(context, input)

          override fun parseResult(resultCode: Int, intent: Intent?) = contract.parseResult(input, resultCode, intent)
        },
      ) { result ->
        launcher.unregister()
        continuation.resume(result)
      }
      launcher.launch(input)
    }
  }

  private companion object {
    val nextKey = AtomicInteger()
  }
}
