// Stand-in for the ad library's install-referrer receiver (com.google.ads.InstallReceiver), which
// no registry here serves. Only what AnalyticsProxy calls: onReceive with the broadcast.
package com.google.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the install-referrer broadcast and keeps its "referrer" extra in the app's preferences
 * ("install_referrer", key "referrer"), where the install's campaign waits to be reported.
 */
public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences("install_referrer", Context.MODE_PRIVATE).edit()
                .putString("referrer", intent.getStringExtra("referrer")).apply();
    }
}
