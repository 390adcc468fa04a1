/*
 * Options for VideoCaptureContract; the duration limit defaults to 600 seconds.
 */
package expo.modules.androidnativecamera.contracts

import java.io.Serializable

data class VideoCaptureContractOptions(
  val outputUri: String,
  val outputFilePath: String,
  val durationLimitSeconds: Int = 600
) : Serializable
