/*
 * Runs a start-only Android service that promotes itself to the foreground with an ongoing
 * notification so the app keeps running in the background. Callers use the static start and stop
 * helpers. Each start command re-runs app initialization and startForeground. Any failure there is
 * logged and stops the service, and platform timeouts remove the notification and stop it.
 */
package com.mivilin.ignitionpro.android;

import contentcompat.ContextUtils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.mivilin.ignition.android.util.AppInitializer;
import com.mivilin.ignition.android.util.LogManager;

import compat.NotificationBuilder;
import compat.ServiceUtils;

/**
 * Foreground service that keeps the app running while it is in the background.
 */
public class RCForegroundService extends Service {

    private static final LogManager.Logger logger =
            LogManager.getLogger("RCForegroundService");

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only through start
        // and stop.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        promoteToForeground();
        // If the system kills the process, the service is not recreated until start is called
        // again.
        return START_NOT_STICKY;
    }

    private void promoteToForeground() {
        try {
            AppInitializer.initialize(this);
            Notification notification = createNotification();
            // On Android 14 and later the remote-messaging type is OR-ed with data sync; earlier
            // versions get data sync alone.
            int fgsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            ServiceUtils.startForeground(this, 1380122625, notification, fgsType);
        } catch (Exception e) {
            logger.logThrowable("promoteToForeground failed", e, LogManager.LEVEL_ERROR);
            // Stopping here keeps a service launched through startForegroundService from lingering
            // without ever entering the foreground.
            stopSelf();
        }
    }

    /**
     * Both timeout callback variants route to the same handler and ignore the service type.
     */
    @Override
    public void onTimeout(int startId) {
        handleTimeout(startId);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        handleTimeout(startId);
    }

    private void handleTimeout(int startId) {
        logger.log("Foreground service timeout reached (6h), stopping service.", LogManager.LEVEL_WARNING);
        ServiceUtils.stopForeground(this, STOP_FOREGROUND_REMOVE);
        // stopSelf(startId) does nothing if a newer start command has arrived since.
        stopSelf(startId);
    }

    private Notification createNotification() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With no launcher activity the launch intent is null, so the proxy activity is opened in
        // a new task instead.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent != null ? launchIntent : new Intent(this, RCActivityProxy.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationBuilder(this,
                "BackgroundNotificationsV2")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.rc_foreground_notification_title))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    public static void start(Context context) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), RCForegroundService.class);
            // Once this succeeds, onStartCommand is what calls startForeground.
            ContextUtils.startForegroundService(context.getApplicationContext(), intent);
        } catch (Exception e) {
            logger.logThrowable("Could not start RCForegroundService", e, LogManager.LEVEL_ERROR);
        }
    }

    public static void stop(Context context) {
        try {
            Intent intent = new Intent(context.getApplicationContext(), RCForegroundService.class);
            context.getApplicationContext().stopService(intent);
        } catch (Exception e) {
            logger.logThrowable("Could not stop RCForegroundService", e, LogManager.LEVEL_WARNING);
        }
    }
}
