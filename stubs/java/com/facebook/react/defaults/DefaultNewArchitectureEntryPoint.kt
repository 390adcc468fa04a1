// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the app runs the new architecture.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = true
}
