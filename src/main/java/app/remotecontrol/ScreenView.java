package app.remotecontrol;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.debugconfig.ScreenProvider;
import app.events.DialogMessage;
import app.flow.RemoteController;
import input.JediManager;
import input.RemoteScreenKeyHandler;

import com.mivilin.ignition.android.rc.ui.ScreenSurfaceView;
import com.mivilin.ignitionpro.android.R;
import com.mivilin.ignitionpro.android.RCActivityProxy;

/**
 * Base of the remote-control presenter: the activity it drives, the surface showing the remote
 * screen, the lifecycle steps shared by every presenter and the session view that
 * RemoteController and the task handler use.
 */
public abstract class ScreenView extends com.mivilin.ignition.android.ui.screen.BaseActivityImpl {

    /** The hosting activity. */
    protected RCActivityProxy activity;

    /** The remote screen; exists between onResume4 and onPause4. */
    protected ScreenSurfaceView screenSurface;

    /** Motion-sensor control on, as last read by updateJediMode. */
    protected boolean jediMode;

    // ---- lifecycle, forwarded from the activity ----

    public void onCreate(ScreenProvider delegate, Bundle savedInstanceState) {
        reset(delegate, savedInstanceState);
    }

    public void onResume4() {
        onResume2();
    }

    public void onPause4() {
        onPause2();
    }

    public void onStart3() {
        onStart2();
    }

    public void onStop3() {
        onStop2();
    }

    public void onPostResume2() {
        onPostResume();
    }

    public boolean onTouchEvent2(MotionEvent event) {
        return false;
    }

    /** Called from onPostCreate: a saved dialog queue is attached again, else one is created. */
    public abstract void restoreSession(Bundle savedInstanceState, FragmentActivity fragmentOwner);

    /** Shows a dialog of the session through the dialog queue. */
    public void onSessionChanged(DialogMessage message) {
        showFragment(message);
    }

    // ---- motion sensors ----

    public void updateJediMode() {
        jediMode = RemoteController.isJediModeEnabled();
    }

    /** Pressing a side button makes the sensors move (move button) or zoom the view. */
    @SuppressLint("ClickableViewAccessibility")
    protected View.OnTouchListener getJediTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        JediManager.getInstance().enable(v.getId() == R.id.jedi_btn_detecting_zoom ? 2 : 1);
                        v.setPressed(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        JediManager.getInstance().disable();
                        v.setPressed(false);
                        return true;
                    default:
                        return true;
                }
            }
        };
    }

    // ---- session state for RemoteController and the task handler ----

    public ScreenSurfaceView getRenderSurface() {
        return screenSurface;
    }

    /** The screen is shown and running. */
    public boolean isReady() {
        return screenSurface != null && isActive();
    }

    public boolean isPaused() {
        return !isActive();
    }

    /** The session controls (top toolbar) are shown. */
    public boolean isOnline() {
        return isTopToolBarVisible();
    }

    /** 0 hides the top toolbar, 1 shows it. */
    public void setTopToolBarState(int state) {
        if (state == 0) {
            hideTopToolBar();
        } else {
            showTopToolBar(true);
        }
    }

    public void showTopToolBar() {
        showTopToolBar(true);
    }

    /** The user closed the soft keyboard: the session controls go with it. */
    public void onSoftKeyboardHidden() {
        RemoteController.getOrCreate(false).hideTopToolBar();
    }

    public void setRenderPaused(boolean paused) {
        if (paused) {
            RemoteController.getOrCreate(false).stopRendering();
        } else {
            RemoteController.getOrCreate(false).startRendering();
        }
    }

    /** Puts the session into the background. */
    public void suspendSession() {
        activity.moveTaskToBack(true);
    }

    // ---- implemented by the presenter ----

    public abstract void finishWithResult(int value);

    public abstract RemoteScreenKeyHandler getInputHandler();

    public abstract boolean isActive();

    public abstract boolean isSpecKeysChecked();

    public abstract boolean isTopToolBarVisible();

    public abstract boolean isFitZoom();

    public abstract void setFitZoom(boolean fitZoom);

    public abstract void hideToolbars(int animation);

    public abstract void syncZoomSlider();

    public abstract void cancelNotification(int idNotification);

    public abstract void sendSessionSummary();

    public abstract void openSettings();

    public abstract void showTopToolBar(boolean animated);

    public abstract void hideTopToolBar();
}
