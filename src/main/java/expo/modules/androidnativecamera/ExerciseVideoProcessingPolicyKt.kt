/*
 * Publishes a top-level string marker, with the JVM class name fixed for Java callers.
 */
@file:JvmName("ExerciseVideoProcessingPolicyKt")

package expo.modules.androidnativecamera

const val ORIZO_CAMERA_FAST_PATH_MARKER: String = "ORIZO_CAMERA_FAST_PATH_V1"
