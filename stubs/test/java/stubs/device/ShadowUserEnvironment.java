package stubs.device;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Stands in for the device's primary shared storage (/storage/emulated/0) under Robolectric, which
 * by default lists no external storage volume for the user: Environment.isExternalStorageManager()
 * and the other calls that read the user's first external dir then get Robolectric's external
 * storage directory, as a device always has one. Dirs added with ShadowEnvironment.addExternalDir
 * still come first.
 */
@Implements(className = "android.os.Environment$UserEnvironment", isInAndroidSdk = false)
public class ShadowUserEnvironment extends ShadowEnvironment.ShadowUserEnvironment {

    @Implementation
    @Override
    protected File[] getExternalDirs() {
        File[] dirs = super.getExternalDirs();
        return dirs.length > 0 ? dirs : new File[] {Environment.getExternalStorageDirectory()};
    }
}
