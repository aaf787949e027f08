package app.errors;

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
        return ConnectionController.isOffline();
    }


    /**
     * Demo mode and offline mode report the same connection state.
     */
    public static boolean isDemoMode() {
        return ConnectionController.isOffline();
    }


}
