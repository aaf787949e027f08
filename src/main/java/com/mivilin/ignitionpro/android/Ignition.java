package com.mivilin.ignitionpro.android;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import app.controller.ForegroundWatcher;
import app.crash.CrashHandler;

/**
 * The application: owns the ForegroundWatcher (app lock and root alert), installs the crash
 * handler and creates the notification channels that the app posts to.
 */
public class Ignition extends Application {

    public static Ignition instance;

    private ForegroundWatcher foregroundWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        foregroundWatcher = new ForegroundWatcher();
        registerActivityLifecycleCallbacks(foregroundWatcher);

        // The previous default handler is passed on; a handler already installed is not wrapped again.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(defaultHandler instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(defaultHandler));
        }

        createNotificationChannels();
    }

    public ForegroundWatcher getForegroundWatcher() {
        return foregroundWatcher;
    }

    /**
     * "BackgroundNotifications" carries the idle-disconnect warning, "BackgroundNotificationsV2"
     * the notification of the remote-control foreground service.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel("BackgroundNotifications",
                        getString(R.string.notification_channel_background), NotificationManager.IMPORTANCE_HIGH));
                manager.createNotificationChannel(new NotificationChannel("BackgroundNotificationsV2",
                        getString(R.string.notification_channel_background_v2), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }
}
