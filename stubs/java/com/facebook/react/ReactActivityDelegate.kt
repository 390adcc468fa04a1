// Stand-in for React Native's ReactActivityDelegate. There is no JS runtime or renderer here: on
// create it shows an empty root view tagged with the main component's name.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(protected val activity: Activity, open val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
  }
}
