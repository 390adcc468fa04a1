/*
 * Launches the app's main activity under Robolectric and checks how it is set up and how it
 * handles back presses. The first test reads the theme, the React delegate chain and the root
 * view's tag, then compares launcher counts with a bare React activity. The second test changes
 * the reported SDK level through reflection and must restore it before it builds the next
 * activity.
 */
package com.talraren.gymapp

import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.ReactActivity
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

class BareReactActivity : ReactActivity()

/**
 * Counts the activity-result launchers an activity has registered by saving its registry into a
 * fresh Bundle and reading the size of the key list; the !! fails the test if the registry wrote
 * no such list.
 */
private fun registeredLaunchers(activity: ReactActivity) = Bundle()
  .also { activity.activityResultRegistry.onSaveInstanceState(it) }
  .getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS")!!.size

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun launchAppliesThemeMakesDelegateForMainAndRegistersPermissionDelegate() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // getThemeResId is reached through reflection rather than called directly.
    val themeId = ReflectionHelpers.callInstanceMethod<Int>(activity, "getThemeResId")
    assertEquals(R.style.AppTheme, themeId)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.isNewArchitectureEnabled)
    val delegate = wrapper.delegate as DefaultReactActivityDelegate
    assertEquals("main", delegate.mainComponentName)
    assertTrue(delegate.fabricEnabled)
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    assertEquals("main", root.tag)
    // The Health Connect delegate registered one launcher more than the bare React activity has.
    val bare = Robolectric.buildActivity(BareReactActivity::class.java).setup().get()
    assertEquals(registeredLaunchers(bare) + 1, registeredLaunchers(activity))
  }

  @Test
  fun backPressMovesTaskBackOnAndroid11AndFinishesOnNewer() {
    val sdk = Build.VERSION.SDK_INT
    try {
      // Makes the activity built below see Android 11 as the device level, both when it is created
      // and when back is pressed.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      old.onBackPressed()
      assertFalse(old.isFinishing)
      assertTrue(org.robolectric.Shadows.shadowOf(old).isTaskMovedToBack)
    } finally {
      // Restored in finally so that a failed assertion cannot leave the faked level in place for
      // the activity below or for later tests.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)
  }
}
