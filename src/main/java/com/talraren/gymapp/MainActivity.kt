package com.talraren.gymapp

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import dev.matinzd.healthconnect.permissions.HealthConnectPermissionDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme BEFORE onCreate.
    setTheme(R.style.AppTheme);
    // Passing null instead of savedInstanceState means the base class restores no state from a
    // previous instance of this activity.
    super.onCreate(null)
    // Runs after super.onCreate on every creation, so a recreated activity registers itself again.
    HealthConnectPermissionDelegate.setPermissionDelegate(this)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ) {})

  /**
   * Handle the Android back-press without destroying the activity on Android 11 and below.
   *
   * On Android ≤ 11 we call [moveTaskToBack] to send the app to the background instead of
   * destroying the activity, so navigation state held by JavaScript is preserved. If the task
   * cannot be moved, or on Android 12+ (API 31+), the default behavior is kept.
   */
  override fun invokeDefaultOnBackPressed() {
    // VERSION_CODES.R is API 30 (Android 11).
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // Android ≤ 11: minimize the app instead of destroying the activity.
      if (!moveTaskToBack(false)) {
        // moveTaskToBack returns false when the task cannot be moved, so fall back to the default
        // handling.
        super.invokeDefaultOnBackPressed()
      }
      // Returning here keeps the default handling from also running after the task was moved back.
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
