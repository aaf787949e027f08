/*
 * Coordinates the soft keyboard and a special-keys panel for a remote-control screen, keeping both
 * in step with a RemoteController host. Showing the soft keyboard through showSoftwareKeyboard2
 * pauses the host and sets the inherited hidden-by-user and dismissed flags, while
 * hideSoftKeyboard unpauses it; most state changes end by asking the host to render its surface.
 * handleTask switches between the two inputs: task 307 records whether the keyboard flag was set,
 * hides the keyboard and opens the panel, and task 306 closes the panel and reopens the keyboard
 * when that record and the host allow it. Configuration and resume callbacks reapply the same
 * flags.
 */
package input;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.mivilin.ignitionpro.android.R;
import com.mivilin.ignition.android.util.FileLogger;

import app.flow.RemoteController;
import app.flow.RemoteControlFlows;

public class KeyboardManager extends AbstractKeyboardManager
{
    /**
     * Receives pause changes and render requests, and supplies the relayer EditText that the soft
     * keyboard is shown against.
     */
    private RemoteController host;
    private static FileLogger.TagLogger log4 = FileLogger.createTagLogger("KeyboardManagerRC");
    /**
     * Written only by task 307 and read only by task 306; initialize clears it.
     */
    private boolean restoreSoftKeyboard;


    public KeyboardManager(RemoteController host){
        this.host = host;
    }

    @Override
    public final void hideSoftKeyboard(View v) {
        // Runs the inherited hide first, then resumes the host that showSoftwareKeyboard2 paused
        // and requests a redraw.
        super.hideSoftKeyboard(v);
        host.setPaused(false);
        host.requestSurfaceRender("KeyboardManager.hideSoftKeyboard");

    }

    private void hideSpecialKeyboard2(Activity act) {
        log4.trace("hideSpecialKeyboard()",FileLogger.ZONE_X);
        setSpecialKeyboardVisible(act, false);
    }

    private void setSpecialKeyboardVisible(Activity act, boolean visible) {
        int visibility = (visible) ? View.VISIBLE : View.GONE;

        HorizontalScrollView speckey = (HorizontalScrollView) act.findViewById(R.id.SpecKeyPanelScrollView);
        ToggleButton tbtnSpecial =  (ToggleButton) act.findViewById(R.id.tbtnSpecKeys);

        // Keeps the toggle button's checked state matched to the panel; GONE also removes the
        // panel from layout.
        tbtnSpecial.setChecked(visible);
        speckey.setVisibility(visibility);


        host.requestSurfaceRender("KeyboardManager.setSpecialKeyboardVisibility");
    }

    private void showSoftKeyboard2(Activity act) {
        log4.trace("showSoftKeyboard(MainActivity rcaImpl)", FileLogger.ZONE_X);
        ImageButton keyboard = (ImageButton) act.findViewById(R.id.imgBtnKeyboard);
        showSoftwareKeyboard2(keyboard);

        host.requestSurfaceRender("KeyboardManager.showSoftKeyboard(act)");

    }

    private void showSpecialKeyboard(Activity act) {
        log4.trace("showSpecialKeyboard", FileLogger.ZONE_X);
        setSpecialKeyboardVisible(act, true);
    }




    @Override
    protected void initialize() {
       // Clears both inherited flags and the restore record; bindView calls this, so every bind
       // starts with all three false.
       setSoftKeyboardDismissed(false);
       setSoftKeyboardHiddenByUser(false);
       restoreSoftKeyboard = false;
    }

    @Override
    protected void onConfigurationApplied(Activity act, Configuration newConfig, View v)
    {
        // Three exclusive cases. If the keyboard is allowed and its flag is set, it is shown
        // again. If it is not allowed, both flags are cleared and only the top toolbar is shown.
        // Otherwise, toolbar and keyboard are shown when the inherited hardKeyboardClosed is set.
        if (isSoftKeyboardAllowed() && isSoftKeyboardHiddenByUser()) {
            log4.warning("conf changed - softKeyboard must be shown",FileLogger.ZONE_X);
            showSoftwareKeyboard2(v);
        } else if (!isSoftKeyboardAllowed()) {
            setSoftKeyboardHiddenByUser(false);
            setSoftKeyboardDismissed(false);
            RemoteControlFlows.Companion.showTopToolbar(v);
        } else if (hardKeyboardClosed) {
            RemoteControlFlows.Companion.showTopToolbarAndKeyboard(v);
        }

        // The render request is made in every case, including when no branch ran.
        host.requestSurfaceRender("KeyboardManager.onConfigurationChanged");
    }

    @Override
    protected void onResumeLayout(Activity act, Configuration config, View v)
    {
        log4.debug("onResumeHandling()", FileLogger.ZONE_X);

        // Unlike onConfigurationApplied, this does nothing when keyboards are unsupported, clears
        // no flags and requests no render.
        if (isKeyboardSupported()) {


            if (isSoftKeyboardAllowed() && isSoftKeyboardHiddenByUser()) {
                showSoftwareKeyboard2(v);
            } else if (!isSoftKeyboardAllowed()) {
                RemoteControlFlows.Companion.showTopToolbar(v);
            }
        }
    }

    @Override
    public void bindView(Activity act, View v)
    {
        initialize();
    }

    public void handleTask(int task, Object obj)
    {
        if (obj == null)
        {
            log4.warning( "handleTask error : object is null, but it must be a valid Activity", FileLogger.ZONE_X);
            return;
        }
        if (obj instanceof Activity)
        {
            Activity act = (Activity)obj;
            switch(task)
            {
                case 307: // show speckey
                    // Read before hideSoftKeyboard runs, so it records the flag as it was while
                    // the panel was still closed.
                    restoreSoftKeyboard = isSoftKeyboardHiddenByUser();
                    log4.debug("softKeyboardShouldBeVisibleAfterSpeckeyHide : " + restoreSoftKeyboard, FileLogger.ZONE_X);
                    hideSoftKeyboard(act.findViewById(R.id.imgBtnKeyboard));
                    showSpecialKeyboard(act);
                    break;

                case 306: // hide speckey
                    log4.debug("TASK_HANDLE_MISC_OUTCHECK in KBManagerRC", FileLogger.ZONE_X);
                    hideSpecialKeyboard2(act);
                    // Reshows only when the flag was set at 307 and host.isInputAllowed() returns
                    // true.
                    if (restoreSoftKeyboard && host.isInputAllowed())
                    {
                        showSoftKeyboard2(act);
                    }
                    break;

                default:
                    log4.error("handleTask has got an unknown task", FileLogger.ZONE_X);
                    break;
            }
        }
        else
        {
            log4.warning( "handleTask error : obj parameter is not an instance of MainActivity", FileLogger.ZONE_X);
        }
    }

    public void focusCurrentField()
    {
        // Hides the soft keyboard on the connected activity's relayer unless the keyboard is
        // allowed and its flag is set; nothing happens when no activity is connected.
        if (!isSoftKeyboardAllowed() || !isSoftKeyboardHiddenByUser())
        {
            RemoteScreenKeyHandler connectedActivity = host.getConnectedActivity();
            if (connectedActivity != null) {
                hideSoftKeyboard(connectedActivity.relayer);
            }
        }
    }

    public void showSoftwareKeyboard2(View v) {
        log4.trace("showSoftwareKeyboard(View v)", FileLogger.ZONE_X);
        if (v != null) {
            if (isSoftKeyboardAllowed())
            {
                InputMethodManager imm = (InputMethodManager) (v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE));

                EditText relayer = host.getRemoteScreenRelayer();
                // With a relayer, focus and a click come before showSoftInput so the input method
                // targets that EditText. Without one, the keyboard is hidden and then toggled
                // against v's window instead.
                if (relayer != null) {
                    relayer.requestFocus();
                    relayer.performClick();
                    imm.showSoftInput(relayer, 0);
                } else {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0, null);
                    imm.toggleSoftInputFromWindow(v.getWindowToken(), 0, 0);
                }
                // These run on both paths, so the flags and the pause state do not show whether
                // the input method actually appeared.
                setSoftKeyboardHiddenByUser(true);
                setSoftKeyboardDismissed(true);
                host.setPaused(true);
                host.requestSurfaceRender("KeyboardManager.showSoftwareKeyboard(v)");
            }
            else {
                log4.warning("Software keyboard should not be used.", FileLogger.ZONE_X);
            }
        }else {
            log4.warning("null param", FileLogger.ZONE_X);
        }
    }
}
