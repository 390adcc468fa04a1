package expo.modules.androidnativecamera;

public final class R {
  private R() {}

  public static final class layout {
    public static int activity_trim_video = 2131558428;

    private layout() {}
  }

  public static final class id {
    public static int playerView = 2131362248;
    public static int startSeekBar = 2131362339;
    public static int endSeekBar = 2131361990;
    public static int startValueText = 2131362341;
    public static int endValueText = 2131361992;
    public static int selectionLabel = 2131362310;
    public static int progressText = 2131362256;
    public static int progressBar = 2131362255;
    public static int previewButton = 2131362254;
    public static int saveButton = 2131362286;
    public static int cancelButton = 2131361914;
    public static int titleText = 2131362388;

    private id() {}
  }

  public static final class string {
    public static int android_native_camera_trim_exporting = 2131951646;
    public static int android_native_camera_trim_title = 2131951650;
    public static int android_native_camera_trim_start = 2131951649;
    public static int android_native_camera_trim_end = 2131951645;
    public static int android_native_camera_trim_preview = 2131951647;
    public static int android_native_camera_trim_save = 2131951648;
    public static int android_native_camera_trim_cancel = 2131951644;

    private string() {}
  }

  public static final class xml {
    public static int android_native_camera_file_paths = 2132148224;

    private xml() {}
  }
}
