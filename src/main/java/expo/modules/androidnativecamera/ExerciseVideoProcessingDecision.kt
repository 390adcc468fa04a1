/*
 * Pairs a processing mode with a short reason naming the check that chose it.
 */
package expo.modules.androidnativecamera

data class ExerciseVideoProcessingDecision(
  val mode: ExerciseVideoProcessingMode,
  val reason: String,
) {
  val usesDirectCopy: Boolean
    get() = mode == ExerciseVideoProcessingMode.DIRECT_COPY
}
