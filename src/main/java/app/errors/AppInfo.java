package app.errors;

import app.controller.SiteConnectionController;

/**
 * Collection of application specific flags, configuration specific information, constants, etc.
 *
 */
public class AppInfo {

    static boolean betaChecked = false;
    static boolean isBeta = false;
    public final static String APP_NAME = "RemoteDesk";

    /**
     * Returns the given text unchanged.
     */
    public static String passThrough(String text)
    {
        return text;
    }

    /**
     * Simple check for product name which tells us whether we're running a "Beta" version
     * @return true if managing a beta version
     */
    public static boolean isBetaBuild() {

        // The result is computed once and then cached. A race only computes the same value twice.
        if (!betaChecked) {
            betaChecked = true;
            isBeta = "product".toLowerCase().contains("beta");
        }

        return isBeta;
    }

    public static boolean isOfflineMode() {
        return SiteConnectionController.isOffline();
    }


    /**
     * The onboarding pages are not shown in offline (demo) mode nor in the QSR edition.
     */
    public static boolean isOnboardingDisabled() {
        return isOfflineMode() || DeviceInfo.isQsrEdition();
    }

    /**
     * Demo mode and offline mode report the same connection state.
     */
    public static boolean isDemoMode() {
        return SiteConnectionController.isOffline();
    }


}
