package app.config;

import app.controller.MainController;

/**
 * Login settings read by the site login.
 */
public class LoginConfig {

    /**
     * True when the stored "keep me logged in" choice allows keeping the site login ticket.
     */
    public static boolean canSaveCredentials() {
        return Boolean.TRUE.equals(MainController.getInstance().getPreferenceOr("loginremember", Boolean.TRUE));
    }
}
