// Stand-in for the analytics library's install-referrer receiver
// (com.google.android.apps.analytics.AnalyticsReceiver), which no registry here serves. Only what
// AnalyticsProxy calls: onReceive with the broadcast.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the install-referrer broadcast and keeps its "referrer" extra in the app's preferences
 * ("analytics_campaign", key "referrer"), where the install's campaign waits for the tracker.
 */
public class AnalyticsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences("analytics_campaign", Context.MODE_PRIVATE).edit()
                .putString("referrer", intent.getStringExtra("referrer")).apply();
    }
}
