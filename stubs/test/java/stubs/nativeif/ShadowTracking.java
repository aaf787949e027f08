/*
 * Under Robolectric, the Tracking natives here ignore their tracker pointer and arguments and keep
 * no state, so a test cannot read back any posted event or value.
 */
package stubs.nativeif;

import com.mivilin.ignition.android.nativeif.Tracking;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native analytics tracker behind Tracking under Robolectric: there is no
 * tracker (IgnitionAPIEntry's nGetTracking gives 0, so the wrappers skip these calls); every
 * native is a no-op.
 */
@Implements(value = Tracking.class, isInAndroidSdk = false)
public class ShadowTracking {

    @Implementation
    protected static void nativePost(long pTracker, String event) {
    }

    @Implementation
    protected static void nativePostWithUserId(long pTracker, String event, String userid, String hash) {
    }

    @Implementation
    protected static void nativeSetAppType(long pTracker, String appType) {
    }

    @Implementation
    protected static void nativeSetAppVersion(long pTracker, String appVersion) {
    }

    @Implementation
    protected static void nativeSetModelType(long pTracker, String modelType) {
    }

    @Implementation
    protected static void nativeSetOSVersion(long pTracker, String osVersion) {
    }

    @Implementation
    protected static void nativeSetPlatform(long pTracker, String platform) {
    }

    @Implementation
    protected static void nativeSetBoolean(long pTracker, String event, String param, boolean val) {
    }

    @Implementation
    protected static void nativeSetInteger(long pTracker, String event, String param, int val) {
    }

    @Implementation
    protected static void nativeSetString(long pTracker, String event, String param, String val) {
    }

    @Implementation
    protected static void nativeInc(long pTracker, String event, String param) {
    }

    @Implementation
    protected static void nativeYes(long pTracker, String event, String param) {
    }

    @Implementation
    protected static void nativeNo(long pTracker, String event, String param) {
    }

    @Implementation
    protected static void nativeResetAll(long pTracker) {
    }

    @Implementation
    protected static void nativeResetEvent(long pTracker, String event) {
    }
}
