/*
 * Wraps one LocalBroadcastManager in a lazily created, process-wide instance whose methods pass
 * receivers and intents straight through.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * In-app broadcasts (tracking messages, alert acknowledgements, console lock...) over the androidx
 * LocalBroadcastManager.
 */
public class LocalBroadcast {

    private static LocalBroadcast instance;

    private final LocalBroadcastManager manager;

    private LocalBroadcast(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * This is synchronized so that concurrent first calls create a single instance, and it keeps
     * the application context rather than the caller's; later calls ignore context.
     */
    public static synchronized LocalBroadcast getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcast(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    /**
     * Returns true when at least one registered receiver matched the intent.
     */
    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
