package expo.modules.androidchatviewport;

public final class R {
  private R() {}
}
