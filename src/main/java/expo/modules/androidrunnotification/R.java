package expo.modules.androidrunnotification;

public final class R {
  private R() {}
}
