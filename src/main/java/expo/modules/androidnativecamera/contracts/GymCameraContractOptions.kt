/*
 * Launch options for GymCameraContract; the duration defaults to 60 seconds.
 */
package expo.modules.androidnativecamera.contracts

import java.io.Serializable

data class GymCameraContractOptions(
  val maxDurationSeconds: Int = 60
) : Serializable
