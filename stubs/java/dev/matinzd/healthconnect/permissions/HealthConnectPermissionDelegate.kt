// Stand-in for the Health Connect library's permission delegate (bound to the Health Connect app,
// absent here): it registers the permission-request launcher with the activity it is given.
package dev.matinzd.healthconnect.permissions

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

object HealthConnectPermissionDelegate {
  private var requestPermission: ActivityResultLauncher<Array<String>>? = null

  fun setPermissionDelegate(activity: ComponentActivity) {
    requestPermission = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
  }
}
