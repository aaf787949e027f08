package stubs.nativeif;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Runs the @Resetter methods of the native-library stand-in's shadows after each test (Robolectric
 * calls only ShadowProviders' reset; the shadows themselves are named in robolectric.properties).
 * Registered in META-INF/services/org.robolectric.internal.ShadowProvider.
 */
public class NativeShadowResetter implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        if (classTracker.isClassLoaded("stubs.nativeif.ShadowIgnitionAPIEntry")) {
            ShadowIgnitionAPIEntry.reset();
        }
        if (classTracker.isClassLoaded("stubs.nativeif.AccountData")) {
            AccountData.reset();
        }
        if (classTracker.isClassLoaded("stubs.nativeif.ShadowIgnitionRAEntry")) {
            ShadowIgnitionRAEntry.reset();
        }
        if (classTracker.isClassLoaded("stubs.nativeif.ShadowOggVorbisDecoder")) {
            ShadowOggVorbisDecoder.reset();
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
