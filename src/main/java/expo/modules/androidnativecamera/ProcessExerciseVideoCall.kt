package expo.modules.androidnativecamera

// ktlint-disable max-line-length
/** Function body running ExerciseVideoProcessor.process with the call arguments and returning its response map */
internal class ProcessExerciseVideoCall(
  private val module: AndroidNativeCameraModule,
) {
  /**
   * Argument order is fixed: a String, then two nullable Doubles. A null or non-String first
   * argument makes the cast throw.
   */
  operator fun invoke(args: Array<Any?>): Any? {
    return (
      ExerciseVideoProcessor.process(
        requireNotNull(module.appContext.reactContext) { "React Application Context is null" },
        args[0] as String,
        args[1] as Double?,
        args[2] as Double?
      )
    ).toResponseMap()
  }
}
