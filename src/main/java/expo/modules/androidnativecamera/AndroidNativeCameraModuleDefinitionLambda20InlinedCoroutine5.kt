package expo.modules.androidnativecamera

// ktlint-disable max-line-length filename
/** Function body running ExerciseVideoProcessor.process with the call arguments and returning its response map */
internal class AndroidNativeCameraModuleDefinitionLambda20InlinedCoroutine5(
  private val module: AndroidNativeCameraModule,
) {
  /**
   * Argument order is fixed: a String, then two nullable Doubles. A null or non-String first
   * argument makes the cast throw.
   */
  operator fun invoke(`args`: Array<Any?>): Any? {
    return (
      ExerciseVideoProcessor.process(
        requireNotNull(module.appContext.reactContext) { "React Application Context is null" },
        `args`[0] as kotlin.String,
        `args`[1] as kotlin.Double?,
        `args`[2] as kotlin.Double?
      )
    ).toResponseMap()
  }
}
