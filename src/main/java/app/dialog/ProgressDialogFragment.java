/*
 * Wraps a ProgressDialog built by DialogFactory in a DialogFragment whose settings travel in the
 * argument bundle made by create and are written back in onSaveInstanceState. A static tag
 * blacklist of at most ten entries lets dismissByTag close a dialog that is not yet in the
 * fragment manager: the tag is recorded, and the fragment removes itself when it resumes under
 * that tag. Cancelling a cancelable dialog reports the reference id to a parent fragment
 * implementing ReferenceCallback. Time spent resumed is summed across pauses so getRemainingDelay
 * can report what is left of 350 ms.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.controller.MainController;
import app.events.DialogFactory;
import app.events.ProgressDialog;

import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;

public class ProgressDialogFragment extends DialogFragment
{
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("DialogFragmentProgress");
    /**
     * When false, most lifecycle traces are skipped. The pause, resume and cancel traces always
     * log.
     */
    public static boolean DEBUG = false;
    
    private int theme;
    private boolean indeterminate;
    private int properties;
    private long delay;
    private String parentFragmentTag;
    private long referenceId;
    /**
     * Wall-clock time of the last onResume, or 0 while paused.
     */
    private long resumedAt = 0;
    /**
     * Milliseconds spent resumed in earlier resume periods, added up in onPause.
     */
    private long totalElapsed = 0;

    /**
     * Returns null when there is no current fragment manager, no fragment with that tag, or a
     * fragment that does not implement ReferenceCallback.
     */
    public static ReferenceCallback findListener(String parentFragmentTag)
    {
        FragmentManager fragmentManager = MainController.getInstance().getCurrentFragmentManager();
        Fragment parentFragment = fragmentManager != null ? fragmentManager.findFragmentByTag(parentFragmentTag) : null;
        return parentFragment != null && parentFragment instanceof ReferenceCallback ? (ReferenceCallback) parentFragment : null;
    }

    public static ProgressDialogFragment create(int theme, boolean isIndeterminate, int properties, String parentFragmentTag, long referenceId, long delay)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("theme", theme);
        bundle.putBoolean("indeterminate", isIndeterminate);
        bundle.putLong("delay", delay);
        bundle.putInt("properties", properties);
        // A null tag is stored as "", so fragments made here always carry a non-null parent tag.
        bundle.putString("parentFragmentTag", parentFragmentTag != null ? parentFragmentTag : "");
        bundle.putLong("referenceID", referenceId);
        return newInstance2(bundle);
    }

    public static ProgressDialogFragment newInstance2(Bundle bundle) {
        if (DEBUG) log.trace("newInstance()", FileLogger.ZONE_W);

        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Tags that must close themselves on their next onResume. It is static and shared, so every
     * access locks on the list itself.
     */
    private static final ArrayList<String> blacklist = new ArrayList<>();
    public static void addToBlacklist(String tag) {
        synchronized (blacklist) {
            // Duplicates are ignored. Example: adding an eleventh distinct tag drops the oldest
            // entry at index 0, keeping the size at 10.
            if (!blacklist.contains(tag)) {
                blacklist.add(tag);
                while (blacklist.size() > 10) {
                    blacklist.remove(0);
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog with the given tag; one not shown yet closes itself when it
     * resumes.
     */
    public static void dismissByTag(String tag) {
        FragmentManager fm = MainController.getInstance().getCurrentFragmentManager();
        Fragment f = fm != null ? fm.findFragmentByTag(tag) : null;
        // A fragment that is found is dismissed, and dismiss itself blacklists the tag. Otherwise
        // the tag is blacklisted directly so a later onResume under that tag closes the dialog.
        if (f instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) f).dismiss();
        } else {
            addToBlacklist(tag);
        }
    }

    /**
     * Cancels a pending self-close, so a dialog resumed later under this tag stays open.
     */
    public static void removeFromBlacklist(String tag) {
        synchronized (blacklist) {
            if (blacklist.contains(tag)) {
                blacklist.remove(tag);
            }
        }
    }

    public long getRemainingDelay()
    {
        // Example: resumed 100 ms ago with 150 ms from earlier periods gives 250 ms, so it returns
        // 100. Any total of 350 ms or more returns 0.
        long delay_ = resumedAt != 0 ? System.currentTimeMillis() - resumedAt + totalElapsed : totalElapsed;
        return Math.max(350 - delay_, 0);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // If the controller is not initialized, an app restart is requested instead of continuing
        // normal attach.
        if (!MainController.getInstance().isInitialized()) {
            AppRestartManager.requestRestart(this);
        } else {
            if (DEBUG) log.trace("onAttach(), tag: " + getTag(), FileLogger.ZONE_W + FileLogger.ZONE_V);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fragments built by create always carry every one of these keys.
        Bundle b = getArguments();
        if (b != null) {
            theme = b.getInt("theme");
            indeterminate = b.getBoolean("indeterminate");
            delay = b.getLong("delay");
            properties = b.getInt("properties");
            parentFragmentTag = b.getString("parentFragmentTag");
            referenceId = b.getLong("referenceID");
        }

        if (DEBUG) log.trace("onCreate(" + (savedInstanceState != null ? savedInstanceState.toString() : "") + "), parent fragment tag: " + parentFragmentTag + ", task reference: " + referenceId, FileLogger.ZONE_W + FileLogger.ZONE_V);
    }

    @Override
    public void onDetach()
    {
        if (DEBUG) log.trace("onDetach(), tag: " + getTag(), FileLogger.ZONE_W + FileLogger.ZONE_V);
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        log.trace("onPause(), tag: " + getTag(), FileLogger.ZONE_W + FileLogger.ZONE_V);
        // Folds the current resume period into the total. resumedAt returns to 0 so
        // getRemainingDelay stops counting while paused.
        totalElapsed = totalElapsed + System.currentTimeMillis() - resumedAt;
        resumedAt = 0;
        super.onPause();
        // hide the decor view
        if (getDialog() != null) {
            // The dialog window's content is hidden while paused and made visible again in
            // onResume.
            getDialog().getWindow().getDecorView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        log.trace("onResume(), tag: " + getTag(), FileLogger.ZONE_W + FileLogger.ZONE_V);
        resumedAt = System.currentTimeMillis();
        super.onResume();
        // show the decor view
        if (getDialog() != null) {
            getDialog().getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
        // a dialog dismissed earlier closes itself
        synchronized (blacklist) {
            if (blacklist.contains(getTag())) {
                // remove from list
                blacklist.remove(getTag());
                // force remove the dialog
                log.warning("IT'S BLACKLISTED! Self close. Tag: " + getTag(), FileLogger.ZONE_W + FileLogger.ZONE_V);
                try {
                    setCancelable(true);
                    // Dismissing while allowing state loss avoids the exception dismiss throws
                    // after state is saved. The extra remove transaction then takes the fragment
                    // out of the current manager. Any failure is logged, not rethrown.
                    dismissAllowingStateLoss();
                    FragmentTransaction transaction = MainController.getInstance().getCurrentFragmentManager().beginTransaction();
                    transaction.remove(this);
                    transaction.commit();
                } catch (Exception e) {
                    log.errorWithThrowable("Cannot force remove a blacklisted DialogFragmentProgress.", e, FileLogger.ZONE_W + FileLogger.ZONE_V);
                }
            } else {
                if (DEBUG) log.trace("Isn't blacklisted!", FileLogger.ZONE_W + FileLogger.ZONE_V);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (DEBUG) log.trace("onSaveInstanceState()", FileLogger.ZONE_W + FileLogger.ZONE_V);

        // Writes the same keys as the arguments. onCreateDialog reads theme, indeterminate and
        // delay back from this bundle.
        outState.putInt("theme", theme);
        outState.putBoolean("indeterminate", indeterminate);
        outState.putLong("delay", delay);
        outState.putInt("properties", properties);
        outState.putString("parentFragmentTag", parentFragmentTag != null ? parentFragmentTag : "");
        outState.putLong("referenceID", referenceId);

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // The dialog's own state goes under "dlgBundle", which onCreateDialog hands back to
            // the new dialog.
            Bundle dialogBundle = dialog.onSaveInstanceState();
            outState.putBundle("dlgBundle", dialogBundle);
        }
    }

    @Override
    public void onStart()
    {
        if (DEBUG) log.trace("onStart(), tag: " + getTag(), FileLogger.ZONE_W + FileLogger.ZONE_V);
        super.onStart();
    }

    @Override
    public void onStop()
    {
        if (DEBUG) log.trace("onStop(), tag: " + getTag(), FileLogger.ZONE_W + FileLogger.ZONE_V);
        super.onStop();
    }

    @Override
    public void dismiss()
    {
        if (DEBUG) log.trace("dismiss(), tag: " + getTag(), FileLogger.ZONE_W + FileLogger.ZONE_V);
        // The own tag is blacklisted before dismissing, so an instance recreated or resumed under
        // the same tag closes itself.
        addToBlacklist(getTag());
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        log.trace("DialogFragmentProgress.onCancel(), tag: " + getTag() + ", parent fragment tag: " + parentFragmentTag, FileLogger.ZONE_W + FileLogger.ZONE_V);
        // Non-cancelable dialogs (properties 9, 5, 2 or 7) never notify the parent.
        if (isCancelable()) {
            if (parentFragmentTag != null) {
                ReferenceCallback progressListener = findListener(parentFragmentTag);
                if (progressListener != null) {
                    progressListener.onReference(referenceId);
                } else {
                    log.error("Progress listener not found!", FileLogger.ZONE_W + FileLogger.ZONE_V);
                }
            }
        }
    }

    @Override
    public void dismissAllowingStateLoss()
    {
        if (DEBUG) log.trace("dismissAllowingStateLoss(), tag: " + getTag(), FileLogger.ZONE_W + FileLogger.ZONE_V);
        super.dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (DEBUG) log.trace("onCreateDialog(" + (savedInstanceState != null ? savedInstanceState.toString() : "") + ")", FileLogger.ZONE_W + FileLogger.ZONE_V);
        // Saved state overrides the argument values for these three settings only.
        if (savedInstanceState != null)
        {
            theme = savedInstanceState.getInt("theme");
            indeterminate = savedInstanceState.getBoolean("indeterminate");
            delay = savedInstanceState.getLong("delay");
        }
        
        ProgressDialog progressDialog = DialogFactory.create(theme, indeterminate, delay, parentFragmentTag);
        // When the factory returns null, button text, state restore and the dim flag are all
        // skipped.
        if (progressDialog != null) {
            DialogFactory.applyButtonText(progressDialog, properties);
            Bundle dialogBundle = null;
            // The bundle from saved state takes precedence. The arguments made by create never
            // contain "dlgBundle", so that fallback only applies to bundles passed straight to
            // newInstance2.
            if (savedInstanceState != null) {
                dialogBundle = savedInstanceState.getBundle("dlgBundle");
            }
            if (dialogBundle == null && getArguments() != null) {
                dialogBundle = getArguments().getBundle("dlgBundle");
            }
            if (dialogBundle != null) {
                progressDialog.onRestoreInstanceState(dialogBundle);
            }
            // Clears the dim flag so the screen behind the progress dialog is not darkened.
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // these progress dialogs must not be cancelled by the user
        switch (properties) {
            // These four property values make the dialog non-cancelable. Every other value keeps
            // the DialogFragment default.
            case 9:
            case 5:
            case 2:
            case 7:
                setCancelable(false);
                break;
        }
        return progressDialog;
    }
}
