package com.mivilin.ignitionpro.android;

import java.lang.reflect.Field;
import java.util.List;

import app.controller.MainController;

/**
 * Screens that earlier tests in this JVM left resumed (the system would have paused them) keep
 * their fragment holders registered in the controller, and tasks then report to their fragments
 * instead of the new screen's. Called before a test builds its own screen.
 */
final class LeftScreens {

    private LeftScreens() {
    }

    static void release() throws Exception {
        Field holders = MainController.class.getDeclaredField("fragmentHolders");
        holders.setAccessible(true);
        List<?> list = (List<?>) holders.get(null);
        synchronized (list) {
            list.clear();
        }
    }
}
