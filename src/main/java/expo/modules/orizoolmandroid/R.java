package expo.modules.orizoolmandroid;

public final class R {
  private R() {}
}
