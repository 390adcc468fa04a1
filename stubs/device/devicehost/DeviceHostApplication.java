// Device stand-in for Robolectric runs: the application Robolectric starts (set in
// src/test/resources/robolectric.properties). It installs the in-memory AndroidKeyStore inside
// the run, replacing one left by an earlier run.
package devicehost;

import android.app.Application;
import java.security.Security;

public class DeviceHostApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
  }
}
