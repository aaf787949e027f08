package com.mivilin.ignitionpro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.ads.InstallReceiver;
import com.google.android.apps.analytics.AnalyticsReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AnalyticsProxy extends BroadcastReceiver {

    /**
     * Decodes the referrer extra from UTF-8 and forwards the intent to the
     * {@link InstallReceiver} or the {@link AnalyticsReceiver}, depending on the package.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Remains "exception" only when UTF-8 decoding throws UnsupportedEncodingException.
        String referrer = "exception";
        
        // Decode the URL
        String coded = intent.getStringExtra("referrer");
        try {
            // URLDecoder turns "%3D" into "=" and "+" into a space, so "a%3Db+c" becomes "a=b c".
            referrer = coded == null ? null : URLDecoder.decode(coded, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            referrer = coded;
        }
        
        // Modify the intent
        intent.putExtra("referrer", referrer);
        
        // Send the data to the appropriate receiver
        if ( context.getPackageName().equals("com.mivilin.ignitionpro.android") ) {
            // Chosen by the running package name; any other package goes to AnalyticsReceiver.
            new InstallReceiver().onReceive(context, intent);
        } else {
            new AnalyticsReceiver().onReceive(context, intent);
        }
    }

}
