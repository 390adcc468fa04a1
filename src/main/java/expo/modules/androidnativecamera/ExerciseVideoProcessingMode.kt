/*
 * Two outcomes of the policy: copy the file as is, or transform it.
 */
package expo.modules.androidnativecamera

enum class ExerciseVideoProcessingMode {
  DIRECT_COPY,
  TRANSFORM,
}
