package com.mivilin.ignitionpro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.events.IdleResponseReceiver;

/**
 * Receives the answers of the idle-disconnect notification ("Disconnect" / "Don't disconnect")
 * and hands them to IdleResponseReceiver.
 */
public class IdleResponseReceiverProxy extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new IdleResponseReceiver().onReceive(context, intent);
    }
}
