// Device stand-in for Robolectric runs: a device opens a directory read-only (for fsync), which
// Robolectric's own libcore shadow refuses with EIO. Registered for every run in
// src/test/resources/robolectric.properties.
package devicehost;

import android.system.ErrnoException;
import java.io.File;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowDeviceLinux extends ShadowLinux {
  @Implementation
  @Override
  protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
    if (new File(path).isDirectory()) {
      return new FileDescriptor();
    }
    return super.open(path, flags, mode);
  }
}
