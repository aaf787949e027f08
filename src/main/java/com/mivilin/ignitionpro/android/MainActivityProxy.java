package com.mivilin.ignitionpro.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivilin.ignition.android.ui.screen.FragmentHolderActivity;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;

import app.controller.MainController;
import app.filetransfer.MediaStoreFileSource;

/**
 * The main screen. The screen itself is MainActivityImpl; this activity creates it, hands it the
 * lifecycle through FragmentHolderActivity, and forwards the activity results and the window
 * focus, which FragmentHolderActivity does not forward.
 */
public class MainActivityProxy extends FragmentHolderActivity {

    private static final FileLogger.TagLogger LOG = FileLogger.createTagLogger("MainActivityProxy");

    /** Request code of the permission prompts. */
    private static final int PERMISSION_REQUEST = 4242;
    /** A declined permission prompt is offered again after a day. */
    private static final long PROMPT_INTERVAL_MS = 24L * 3600L * 1000L;

    private MainActivityImpl impl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.logBanner(savedInstanceState == null ? "CREATING THE MAIN ACTIVITY" : "RECREATING THE MAIN ACTIVITY");
        // The impl is set before FragmentHolderActivity.onCreate, which forwards to it.
        impl = new MainActivityImpl();
        setImpl(impl);
        super.onCreate(savedInstanceState);
        // The volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        impl.initMainScreen(this, savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        impl.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (impl != null) {
            impl.handleWindowFocusChanged(hasFocus);
        }
    }

    public MainActivityImpl getImpl() {
        return impl;
    }

    public MainActivityImpl getActivityImpl() {
        return impl;
    }

    /**
     * Storage permissions the app needs: none for its own folders under scoped storage; the media
     * permissions (Android 13+) or read access (Android 11-12) to browse the shared files
     * (mediaAccess); read and write access before scoped storage.
     */
    private static String[] getStoragePermissions(boolean mediaAccess) {
        if (Build.VERSION.SDK_INT >= 33) {
            return (mediaAccess && MediaStoreFileSource.NEEDS_MEDIA_PERMISSION)
                    ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO}
                    : new String[0];
        }
        if (MediaStoreFileSource.SCOPED_STORAGE) {
            return mediaAccess ? new String[]{Manifest.permission.READ_EXTERNAL_STORAGE} : new String[0];
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private ArrayList<String> getMissing(String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public boolean hasStoragePermission(boolean mediaAccess) {
        return getMissing(getStoragePermissions(mediaAccess)).isEmpty();
    }

    public void requestStoragePermission() {
        ArrayList<String> missing = getMissing(getStoragePermissions(true));
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    /**
     * Asks for the missing storage permissions and, from Android 13, the notification permission;
     * each prompt at most once a day ("NextStoragePermissionPromptTimeStampV2",
     * "NextNotificationPermissionPromptTimeStamp").
     */
    public void checkPermissions() {
        MainController controller = MainController.getInstance();
        long now = System.currentTimeMillis();
        ArrayList<String> request = new ArrayList<>();

        ArrayList<String> storage = getMissing(getStoragePermissions(true));
        if (!storage.isEmpty() && now >= (Long) controller.getPreferenceOr("NextStoragePermissionPromptTimeStampV2", 0L)) {
            request.addAll(storage);
            controller.setPreference("NextStoragePermissionPromptTimeStampV2", now + PROMPT_INTERVAL_MS);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            ArrayList<String> notifications = getMissing(new String[]{Manifest.permission.POST_NOTIFICATIONS});
            if (!notifications.isEmpty() && now >= (Long) controller.getPreferenceOr("NextNotificationPermissionPromptTimeStamp", 0L)) {
                request.addAll(notifications);
                controller.setPreference("NextNotificationPermissionPromptTimeStamp", now + PROMPT_INTERVAL_MS);
            }
        }
        if (!request.isEmpty()) {
            ActivityCompat.requestPermissions(this, request.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }
}
