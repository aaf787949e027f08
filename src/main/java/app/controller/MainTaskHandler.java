/*
 * Turns numeric task codes into UI actions on the current pager screen: it opens and removes
 * fragment pages, shows dialogs, drives progress-bar dialog fragments, starts activities and logs
 * the user out. handleMessage gets the MainController singleton and its current screen controller,
 * switches on msg.what, and passes any code it does not know to the base handler. Each case reads
 * its arguments from msg.obj, which is mostly a Bundle. The progress-bar cases build the same tag
 * from parent fragment tag, reference ID and sub ID, so that show, update, pause, restore and
 * close all reach the same dialog. Exceptions are logged and reported instead of being rethrown.
 */
package app.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivilin.ignition.android.model.FMLocalParams;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.ui.screen.ExtraSecurityActivity;
import com.mivilin.ignition.android.ui.screen.HostLoginActivity;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;
import com.mivilin.ignitionpro.android.RCActivityProxy;

import java.util.HashMap;

import app.crash.CrashReporter;
import app.bga.FileManager;
import app.debugconfig.FragmentStateHolder;
import app.events.ErrorMessage;
import app.events.ProgressDialog;
import app.hosts.CustomFragmentPagerAdapter;
import app.dialog.AlertsFragment;
import app.dialog.BgaListFragment;
import app.dialog.Cancellable;
import app.dialog.ChangePasswordDialog;
import app.dialog.FileListFragment;
import app.dialog.HostConnectFragment;
import app.dialog.HostLoginFragment;
import app.dialog.InterruptPageDialogFragment;
import app.dialog.PasscodeFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.QsrSettingsFragment;
import app.dialog.RsaDialogFragment;
import app.dialog.SwipeChildCallback;

/**
 * Handler for main-screen tasks. It keeps a single piece of per-instance state, controllerHash,
 * and a static logout routine that the log-out task (700) calls.
 */
public class MainTaskHandler extends BaseTaskHandler {

    /**
     * One shared tag logger for all instances, so the log lines from every handler and from the
     * static logout routine carry the same tag.
     */
    private static FileLogger.TagLogger logger = FileLogger.createTagLogger("MainTaskHandler");
    /**
     * Identity hash of a screen controller that handleMessage must treat as absent. With the
     * default of -1, a controller is ignored only if its hashCode happens to be -1.
     */
    private int controllerHash = -1;

    /**
     * Logs the instance string so that the log can show which handler instance later handled a
     * message.
     */
    public MainTaskHandler() {
        super();
        logger.debug("New MainTaskHandler created. Instance: " + this.toString(), FileLogger.ZONE_U);
    }

    /**
     * Tears down the signed-in session in a fixed order. It cancels dialogs, hands off the remote
     * pages, clears the file manager, restores the last valid profile, optionally clears the saved
     * password, turns off native logging, logs out if a native controller exists, and finally
     * jumps to the first tab. It is static synchronized, so concurrent calls run one after another
     * on the class lock.
     */
    protected static synchronized void logOutAndCleanUp(boolean forgotPasswordTicket, String callSource) {
        logger.trace("logOutAndCleanUpEnvironment()", FileLogger.ZONE_T);
        logger.logBanner("LOGGING OUT (CLEANING UP THE ENV., source: " + callSource + ")");

        // The connection controller is requested with false. The null checks further down show
        // that it can come back null, and in that case the profile-restore and logout steps are
        // skipped.
        MainController controller = MainController.getInstance();
        SiteConnectionController connController = controller.getConnectionController(false);
        FragmentManager fm = controller.getFragmentManagerFromActivity();
        MainActivityImpl maImpl = controller.getCurrentScreenController();
        // Without a current screen controller there is no adapter, so the fragment sweep below is
        // skipped entirely and no page is handed off.
        CustomFragmentPagerAdapter delegate = (maImpl != null) ? maImpl.getPagerAdapter() : null;
        // Dialogs are cancelled before any page is touched, so no dialog outlives the pages it
        // belongs to.
        controller.cancelAllDialogs();

        // Remove the remote FM and all BGA fragment instances.
        if (delegate != null) {
            logger.debug("Removing remote FM and all BGA fragments.", FileLogger.ZONE_N);
            // The page count is read once before the loop. The loop therefore visits exactly the
            // pages that existed when cleanup started.
            for (int i = 0, count = delegate.getCount(); i < count; i++) {
                // Looks up the tag under which the adapter last placed the fragment at page i. The
                // fragment itself is then found through the activity's fragment manager, and a
                // null manager yields no fragment.
                String tag = maImpl.getPagerAdapter().getLastFragmentTag2(i);
                Fragment f = (fm != null) ? fm.findFragmentByTag(tag) : null;

                // Only remote file-list panels and cloud-root host pages qualify. Local file pages
                // and all other pages stay in place.
                if (f != null && ((f instanceof FileListFragment && ((FileListFragment) f).isRemotePanel())
                    || (f instanceof HostConnectFragment && ((HostConnectFragment)f).isCloudRoot()))) {
                    MainFlows.Companion.sendFragment(f);
                }
            }
        }

        // Clear the file manager.
        FileManager.clearInstance();

        // Restore the last valid profile.
        if (connController != null) {
            // Restores the profile before the logout call further down, so the restore still has a
            // live connection controller to work on.
            connController.restoreLastValidProfile2();
        }

        // If was the flow of forgot password, then clear the password field and the autologin option
        if (forgotPasswordTicket) {
            // Runs only for the forgot-password flow, where the stored password and the autologin
            // setting must not be reused.
            SiteConnectionController.clearSiteLoginPasswordAndAutologin();
        }

        // In any cases, disable native logging too.
        MainController.getIgnitionLib().setNativeLogging(false);

        // A native controller handle of 0 means there is no native connection left. Calling logout
        // would then have nothing to close, so only a diagnostic message is dispatched.
        if (connController == null || connController.getNativeController(false) == 0) {
            MainController.dispatchMessage("Controller.logoutAndCleanUpEnvironment() - Native connection controller is already cleared, no need to call SiteConnectionController.logout()!");
        } else {
            // Log out
            connController.logout(false, false, true);
        }

        // Jump to the first tab.
        MainFlows.Companion.jumpToFirstTab(false);
    }

    /**
     * Stores the hash of a screen controller that must no longer receive tasks. From then on,
     * handleMessage drops messages while that instance is current.
     */
    public void setControllerHash(int value) {
        controllerHash = value;
    }

    /**
     * Dispatches one task. If there is no usable screen controller, the message is logged and
     * dropped. Otherwise the matching case runs against the screen controller, and unknown codes
     * go to the base handler.
     */
    @Override
    public void handleMessage(Message msg) {
        try {
            MainController controller = MainController.getInstance();
            MainActivityImpl maImpl = controller.getCurrentScreenController();
            // The app-compat activity is kept apart from the screen controller's proxy activity.
            // The extra-security and host-login cases launch from this activity.
            Activity mainScreen = controller.getAppCompatActivity();

            // The screen controller with the ignored hash is treated as missing.
            if (maImpl != null && maImpl.hashCode() == controllerHash) {
                maImpl = null;
            }

            // Every case needs the screen controller. When it is missing or ignored, no case runs,
            // including the default delegation to the base handler.
            if (maImpl != null) {
                switch (msg.what) {
                    // Opens the system wireless settings through its action string. If the
                    // controller has no context, the message is ignored without any log entry.
                    case 233: { // wireless settings
                        Context context = controller.getContext();
                        if (context != null) {
                            logger.info("Show wireless settings.", FileLogger.ZONE_U);
                            context.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                        }
                        break;
                    }
                    // msg.obj must be a Bundle. Any other type throws a ClassCastException, which
                    // is caught at the bottom of this method and reported.
                    case 221: { // SSH RSA dialog
                        if (msg.obj != null) {
                            String fragmentClassName = RsaDialogFragment.class.getName();
                            Bundle args = (Bundle) msg.obj;

                            maImpl.openFragment(fragmentClassName, args);
                        }
                        break;
                    }
                    // Accepts either the fragment instance or its tag. Any other type of obj is
                    // ignored.
                    case 350: { // remove an attached fragment
                        if (msg.obj != null) {
                            if (msg.obj instanceof Fragment) {
                                maImpl.removeFragment((Fragment) msg.obj, false);
                            } else if (msg.obj instanceof String) {
                                maImpl.removeFragmentByTag((String) msg.obj, false);
                            }
                        }
                        break;
                    }

                    // With arguments, this opens or restores a local file page and selects the
                    // Files tab. Without arguments, it is the post-login case: it builds default
                    // arguments and adds a local page at index 0, but only if no selected-host
                    // page exists yet.
                    case 422: { // local file manager page
                        boolean localOnLogin = false;
                        Bundle arguments = null;

                        if (msg.obj != null) {
                            arguments = (Bundle) msg.obj;
                        } else {
                            // Default parameters for the login case: host ID "0" and FMLocalParams
                            // built from null.
                            FMLocalParams params = new FMLocalParams(null);
                            arguments = new Bundle();
                            arguments.putString("selectedhost", Long.toString(0L));
                            arguments.putParcelable("fm_params", params);
                            localOnLogin = true;
                        }

                        if (!localOnLogin) {
                            String parentFragmentTag = arguments.getString("parentFragmentTag");

                            // The result is -1 when no parent tag was given or when the adapter no
                            // longer has a page with that tag. In that case a new page is opened
                            // further down.
                            int localFileListPageIndex = (parentFragmentTag != null) ? maImpl.getFragmentPageIndex(parentFragmentTag) : -1;
                            if (localFileListPageIndex > -1) {
                                String fragmentClassName = FileListFragment.class.getName();
                                // The existing page is reused. It is shown only if
                                // restorePagerState reports that it put the fragment back;
                                // otherwise the pager stays on its current page.
                                boolean restored = maImpl.restorePagerState(localFileListPageIndex, fragmentClassName, arguments);
                                if (restored) {
                                    maImpl.showPage(localFileListPageIndex);
                                }
                            } else {
                                // Index -1 is passed as the position for the new page. The value
                                // that openFragmentAt returns is then used to bring that panel
                                // into view.
                                maImpl.showPanelById(maImpl.openFragmentAt(FileListFragment.class.getName(), arguments, -1), false);
                            }
                            // The Files tab is selected whether the page was restored or newly
                            // opened, but not in the post-login branch.
                            maImpl.selectBottomNavItem(R.id.bottom_nav_files);
                        } else {
                            // Prevents a second local page when the login message arrives again.
                            if (!maImpl.hasSelectedHostPage()) {
                                logger.debug("Adding new local files page. FMPD", FileLogger.ZONE_V);
                                maImpl.openFragmentAt(FileListFragment.class.getName(), arguments, 0);
                            } else {
                                logger.debug("Local files page already found. FMPD", FileLogger.ZONE_V);
                            }
                        }
                        break;
                    }
                    // Opens the QSR settings page at index 1 only if there is none yet, so
                    // repeated messages never add a duplicate page.
                    case 600: { // QSR settings page
                        if (!maImpl.hasQsrSettingsPage()) {
                            maImpl.openFragmentAt(QsrSettingsFragment.class.getName(), null, 1);
                        }
                        break;
                    }
                    // Opens or reuses the remote file page for the host in the Bundle. performJump
                    // defaults to true, so the pager moves to the page unless the sender turns
                    // this off.
                    case 424: { // remote file manager page
                        if (msg.obj != null) {
                            long pageID = 0;
                            boolean performJump = ((Bundle) msg.obj).getBoolean("performJump", true);
                            Host selectedHost = (Host) ((Bundle) msg.obj).getSerializable("selectedhost");
                            // Returns -1 when no page or placeholder for the host exists.
                            // Otherwise it returns the page index, and the page is reused instead
                            // of added again.
                            int existingLocSelectedPageIndex = MainFlows.Companion.findHostTabIndex(maImpl, selectedHost);
                            if (existingLocSelectedPageIndex > -1) {
                                // In this branch pageID is a page index and goes to showPage. In
                                // the other branch it is the value returned by openFragment and
                                // goes to showPanelById.
                                pageID = existingLocSelectedPageIndex;
                                logger.debug("Actually there are an FM page or placeholder for host ID " + selectedHost.getHostId() + ". It can be normal because of asynchronous Fragment operations. FMPD", FileLogger.ZONE_V);
                                if (performJump) {
                                    maImpl.showPage((int) pageID);
                                }
                            } else {
                                logger.debug("No existing FM page or placeholder for host ID " + selectedHost.getHostId() + " found, so now it must be really added. FMPD", FileLogger.ZONE_V);
                                pageID = maImpl.openFragment(HostConnectFragment.class.getName(), (Bundle) msg.obj);
                                // The new panel is shown only when openFragment returned a value
                                // above 0 and a jump was requested.
                                if (pageID > 0 && performJump) {
                                    maImpl.showPanelById(pageID, true);
                                }
                            }
                        }
                        break;
                    }

                    // Shows the interrupt-page dialog. An instance already registered under its
                    // tag is reused, so repeated messages do not stack dialogs.
                    case 415: { // interrupt page
                        FragmentManager fm = controller.getCurrentFragmentManager();
                        InterruptPageDialogFragment interruptPageDialog = (fm != null) ? (InterruptPageDialogFragment) fm.findFragmentByTag("DialogFragmentInterruptPage") : null;
                        if (interruptPageDialog == null) {
                            interruptPageDialog = new InterruptPageDialogFragment();
                        }
                        // A fragment transaction after the activity has saved its state throws an
                        // IllegalStateException. The state is checked first, and the exception is
                        // also caught in case the state changes between the check and the show.
                        if (!maImpl.isStateSaved()) {
                            try {
                                interruptPageDialog.show(fm, "DialogFragmentInterruptPage");
                            } catch (IllegalStateException ise) {
                                logger.error("Failed to show interruptionPage, because: 'Can not perform this action after onSaveInstanceState!'", FileLogger.ZONE_B);
                            }
                        } else {
                            logger.error("Failed to show interruptionPage, because: 'MainPagerActivity is in saved state!", FileLogger.ZONE_B);
                        }
                        break;
                    }
                    // Moves one page left only when the current page is above 0. A message on the
                    // first page does nothing.
                    case 413: { // page to the left
                        logger.debug(" TASK_CHANGE_PAGE_TO_LEFT ", FileLogger.ZONE_X);
                        int page = maImpl.getCurrentPageIndex();
                        if (page > 0) {
                            maImpl.showPageAnimated(page - 1, true);
                        }
                        break;
                    }
                    // Moves one page right only when the current page is not the last. For
                    // example, with 3 pages and page 2 current, 2 < 3 - 1 is false and nothing
                    // happens.
                    case 414: { // page to the right
                        logger.debug(" TASK_CHANGE_PAGE_TO_RIGHT ", FileLogger.ZONE_X);
                        int page = maImpl.getCurrentPageIndex();
                        if (page < maImpl.getPageCount() - 1) {
                            maImpl.showPageAnimated(page + 1, true);
                        }
                        break;
                    }
                    // Opens the passcode settings page with the Bundle from msg.obj. Without a
                    // Bundle, nothing happens.
                    case 401: { // passcode settings page
                        if (msg.obj != null) {
                            String fragmentClassName = PasscodeFragment.class.getName();
                            Bundle args = (Bundle) msg.obj;

                            maImpl.openFragment(fragmentClassName, args);
                        }
                        break;
                    }
                    // Shows a change-password dialog. Its tag joins the parent tag and the
                    // reference ID; for example, parent "p" and reference ID 5 give
                    // "DialogFragmentChangePassword_p_5". If there is no current fragment manager,
                    // no dialog is shown.
                    case 402: { // change remote password dialog
                        if (msg.obj != null) {
                            String parentFragmentTag = ((Bundle) msg.obj).getString("parentFragmentTag");
                            long refID = ((Bundle) msg.obj).getLong("referenceID");
                            DialogFragment fragment = ChangePasswordDialog.newInstance(parentFragmentTag, refID);
                            String tag = "DialogFragmentChangePassword_" + parentFragmentTag + "_" + Long.toString(refID);
                            FragmentManager fm = controller.getCurrentFragmentManager();
                            if (fm != null) {
                                fragment.show(fm, tag);
                            }
                        }
                        break;
                    }
                    // Shows a progress dialog tied to a parent fragment. For example, parent
                    // "list", reference ID 7 and sub ID 0 give the tag
                    // "DialogFragmentProgress_list_7_0", and cases 301 to 305 rebuild this same
                    // tag to reach the dialog.
                    case 300: { // show local progress bar
                        if (msg.obj != null) {
                            Bundle args = (Bundle) msg.obj;

                            String parentFragmentTag = args.getString("parentFragmentTag");

                            // The fragment manager is resolved through the parent's tag, so the
                            // dialog is attached to the same manager that holds the parent
                            // fragment.
                            FragmentManager fm = (parentFragmentTag != null) ? controller.getFragmentManagerByTag(parentFragmentTag) : null;
                            Fragment parentFragment = (fm != null) ? fm.findFragmentByTag(parentFragmentTag) : null;
                            if (parentFragment != null) {
                                long delay = args.getLong("delay");
                                // When the parent can still scroll up, the delay is set to
                                // Long.MAX_VALUE and the value is passed on to the progress
                                // fragment.
                                if(parentFragment instanceof SwipeChildCallback && ((SwipeChildCallback)parentFragment).canChildScrollUp()){
                                    delay = Long.MAX_VALUE;
                                }
                                boolean indeterminate = args.getBoolean("indeterminate");
                                int properties = args.getInt("properties");
                                long referenceID = args.getLong("referenceID");
                                int subID = args.getInt("subID");
                                String tag = "DialogFragmentProgress_" + parentFragmentTag + "_" + Long.toString(referenceID) + "_" + Integer.toString(subID);
                                // Only one progress dialog may exist per tag. A second show
                                // request for the same parent, reference ID and sub ID is logged
                                // and ignored.
                                if (fm.findFragmentByTag(tag) == null) {
                                    DialogFragment fragment = ProgressDialogFragment.create(ProgressDialog.defaultTheme, indeterminate, properties, parentFragmentTag, referenceID, delay);
                                    // The dialog is shown only while the manager has not saved its
                                    // state, the parent is not being removed and its activity is
                                    // not finishing. Each of these would make the show fail or
                                    // leave a dialog with no screen behind it.
                                    if (!fm.isStateSaved() && !parentFragment.isRemoving() && !parentFragment.getActivity().isFinishing()) {
                                        fragment.show(fm, tag);
                                        // Runs the show transaction at once, so the dialog is
                                        // findable by its tag when the next update or close
                                        // message arrives.
                                        fm.executePendingTransactions();
                                    }
                                } else {
                                    logger.warning("A progress bar is already displayed for the same parent fragment!", FileLogger.ZONE_W);
                                }
                            } else {
                                logger.warning("Parent fragment not found!", FileLogger.ZONE_W);
                            }
                        } else {
                            logger.error("Can't show local progress bar without parameters!", FileLogger.ZONE_W);
                        }
                        break;
                    }
                    // Updates the message text of an open progress dialog. The manager is found by
                    // the dialog's tag, not the parent's, and a missing dialog or a null text is
                    // ignored.
                    case 301: { // set local progress bar text
                        if (msg.obj != null) {
                            // parentFragmentTag, referenceID, text
                            Bundle args = (Bundle) msg.obj;
                            String parentFragmentTag = args.getString("parentFragmentTag");
                            long referenceID = args.getLong("referenceID");
                            String text = args.getString("progressBarText");
                            int subID = args.getInt("subID");
                            String tag = "DialogFragmentProgress_" + parentFragmentTag + "_" + Long.toString(referenceID) + "_" + Integer.toString(subID);
                            FragmentManager fm = controller.findFragmentManager(tag);
                            DialogFragment progressDialogFragment = (fm != null) ? (ProgressDialogFragment) fm.findFragmentByTag(tag) : null;
                            if (progressDialogFragment != null && text != null) {
                                ((ProgressDialog) progressDialogFragment.getDialog()).setMessage(text);
                            }
                        } else {
                            logger.error("Can't update local progress bar without parameter!", FileLogger.ZONE_W);
                        }

                        break;
                    }
                    // Sets the progress value of an open progress dialog. Nothing happens if the
                    // dialog fragment or its Dialog does not exist yet.
                    case 302: { // set local progress bar progress
                        if (msg.obj != null) {
                            Bundle args = (Bundle) msg.obj;
                            String parentFragmentTag = args.getString("parentFragmentTag");
                            long referenceID = args.getLong("referenceID");
                            int progress = args.getInt("progress");
                            int subID = args.getInt("subID");
                            final String tag = "DialogFragmentProgress_" + parentFragmentTag + "_" + Long.toString(referenceID) + "_" + Integer.toString(subID);

                            FragmentManager fm = controller.findFragmentManager(tag);
                            DialogFragment progressDialogFragment = (fm != null) ? (ProgressDialogFragment) fm.findFragmentByTag(tag) : null;
                            if (progressDialogFragment != null) {
                                ProgressDialog progressDialog = (ProgressDialog) progressDialogFragment.getDialog();
                                if (progressDialog != null) {
                                    progressDialog.setProgress(progress);
                                }
                            }
                        } else {
                            logger.error("Can't update local progress bar without parameter!", FileLogger.ZONE_W);
                        }
                        break;
                    }
                    // Removes a progress dialog for now but keeps its state. The holder found by
                    // the parent tag stores the dialog's saved Bundle under the dialog tag, so
                    // that task 304 can recreate it.
                    case 303: { // temporarily remove local progress bar
                        if (msg.obj != null) {
                            // parentFragmentTag, referenceID
                            Bundle args = (Bundle) msg.obj;
                            String parentFragmentTag = args.getString("parentFragmentTag");
                            FragmentStateHolder holder = controller.findFragmentHolder(parentFragmentTag);
                            FragmentManager fm = (holder != null) ? holder.getFragmentManager() : null;
                            if (fm != null) {
                                long referenceID = args.getLong("referenceID");
                                int subID = args.getInt("subID");
                                final String tag = "DialogFragmentProgress_" + parentFragmentTag + "_" + Long.toString(referenceID) + "_" + Integer.toString(subID);
                                ProgressDialogFragment f = (ProgressDialogFragment) fm.findFragmentByTag(tag);
                                if (f != null) {
                                    // save the bundle for the state
                                    Bundle b = new Bundle();
                                    // The fragment's onSaveInstanceState is called directly to
                                    // capture its state into a fresh Bundle, before dismiss and
                                    // remove discard the fragment.
                                    f.onSaveInstanceState(b);
                                    holder.getSavedBundles().put(tag, b);

                                    f.dismiss();
                                    FragmentTransaction ft = fm.beginTransaction();
                                    ft.remove(f);
                                    // commit the FragmentTransaction to the activity
                                    ft.commit();
                                }
                            }
                        } else {
                            logger.error("Can't pause (temporarily remove) local progress bar without parameter!", FileLogger.ZONE_W);
                        }
                        break;
                    }

                    // Recreates a paused progress dialog from the Bundle that task 303 saved.
                    // Without a saved entry nothing is shown. The entry stays in the holder and is
                    // removed only when task 305 closes the dialog.
                    case 304: { // restore local progress bar
                        if (msg.obj != null) {
                            // parentFragmentTag, referenceID
                            Bundle args = (Bundle) msg.obj;
                            String parentFragmentTag = args.getString("parentFragmentTag");
                            long referenceID = args.getLong("referenceID");
                            int subID = args.getInt("subID");
                            final String key = "DialogFragmentProgress_" + parentFragmentTag + "_" + Long.toString(referenceID) + "_" + Integer.toString(subID);
                            FragmentStateHolder holder = controller.findFragmentHolder(parentFragmentTag);
                            FragmentManager fm = (holder != null) ? holder.getFragmentManager() : null;
                            if (fm != null && holder.getSavedBundles().containsKey(key)) {
                                DialogFragment f = ProgressDialogFragment.newInstance2((Bundle) holder.getSavedBundles().get(key));
                                // If the manager has already saved its state, the dialog is not
                                // shown. The saved Bundle stays, so a later restore message can
                                // still use it.
                                if (!fm.isStateSaved()) {
                                    f.show(fm, key);
                                }
                            }
                        } else {
                            logger.error("Can't restore local progress bar without parameters!", FileLogger.ZONE_W);
                        }
                        break;
                    }

                    // Closes a progress dialog, respecting its minimum display time. copct counts
                    // the retries for a dialog that is not found yet, and it travels along with
                    // each reposted close message.
                    case 305: { // close local progress bar
                        if (ProgressDialogFragment.DEBUG) {
                            logger.debug("A message arrived to close progress bar.", FileLogger.ZONE_W);
                        }
                        if (msg.obj != null) {
                            Bundle args = (Bundle) msg.obj;
                            String parentFragmentTag = args.getString("parentFragmentTag");
                            long referenceID = args.getLong("referenceID");
                            int subID = args.getInt("subID");
                            final String key = "DialogFragmentProgress_" + parentFragmentTag + "_" + Long.toString(referenceID) + "_" + Integer.toString(subID);
                            int copct = args.getInt("copct");

                            // Unlike tasks 303 and 304, the holder is looked up by the dialog key,
                            // not by the parent tag.
                            FragmentStateHolder holder = controller.findFragmentHolder(key);
                            FragmentManager fm = (holder != null) ? holder.getFragmentManager() : null;
                            ProgressDialogFragment f = (fm != null) ? (ProgressDialogFragment) fm.findFragmentByTag(key) : null;

                            if (f != null) {
                                // The loop removes every fragment still registered under the key,
                                // one after another, until the lookup finds none. If a dialog has
                                // time left, the loop ends at once and the close is scheduled
                                // again.
                                while (f != null) {
                                    try {
                                        if (f.getRemainingDelay() <= 0) {
                                            FragmentTransaction ft = fm.beginTransaction();
                                            ft.remove(f);
                                            ft.commit();
                                            // Runs the removal at once, so the lookup further down
                                            // no longer finds the fragment that was just removed.
                                            fm.executePendingTransactions();
                                            logger.debug(key + " DialogFragmentProgressBar has been just hided!", FileLogger.ZONE_W);

                                            // Drops the state saved by task 303, so that a later
                                            // restore message cannot bring the closed dialog back.
                                            if (holder.getSavedBundles().containsKey(key)) {
                                                holder.getSavedBundles().remove(key);
                                            }

                                            f = (ProgressDialogFragment) fm.findFragmentByTag(key);
                                        } else {
                                            f = null;
                                            // If the minimum display time has not passed, the
                                            // close is reposted after 200 ms with the same copct.
                                            // Waiting for the display time therefore does not use
                                            // up the not-found retries.
                                            MainFlows.Companion.closeProgressBarDelayed(parentFragmentTag, referenceID, subID, 200L, copct);
                                            if (ProgressDialogFragment.DEBUG) {
                                                logger.warning(key + " Minimum display time isn't elapsed before close. Message is reposted to try it again.", FileLogger.ZONE_W);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure during removal is logged and ends the loop.
                                        // The swipe step below still runs.
                                        logger.error(e.toString(), FileLogger.ZONE_W);
                                        break;
                                    }
                                }
                            } else {
                                // A close can arrive before the show has finished. Starting at
                                // copct 0, the close is reposted with 1 and then with 2; at 2 the
                                // key is blacklisted instead, so at most two retries happen.
                                if (copct < 2) {
                                    MainFlows.Companion.closeProgressBarDelayed(parentFragmentTag, referenceID, subID, 200L, copct + 1);
                                    if (ProgressDialogFragment.DEBUG) {
                                        logger.warning(key + " DialogFragmentProgress (still) not found to hide. Message is reposted to try it again.", FileLogger.ZONE_W);
                                    }
                                } else {
                                    logger.warning(key + " DialogFragmentProgress (still) not found to hide, and no more try is allowed! Add to the blacklist.", FileLogger.ZONE_W);
                                    ProgressDialogFragment.addToBlacklist(key);
                                }
                            }

                            // After the close, swiping is turned off on the parent fragment if it
                            // implements SwipeChildCallback. This needs a manager; without one the
                            // step is skipped.
                            Fragment tmp = (fm != null) ? fm.findFragmentByTag(parentFragmentTag) : null;
                            if (tmp != null && tmp instanceof SwipeChildCallback) {
                                ((SwipeChildCallback)tmp).setSwipeEnabled(false);
                            }
                        } else {
                            logger.error("Can't hide local progress bar without parameters!", FileLogger.ZONE_W);
                        }
                        break;
                    }
                    // Hands control to the controller's pending-task handling. The message carries
                    // no arguments.
                    case 237: {
                        controller.handlePendingTask();
                        break;
                    }
                    // Starts the extra-security activity from the app-compat activity and copies
                    // the Bundle into the intent extras.
                    case 400: { // extra security screen
                        if (msg.obj != null) {
                            Intent i = new Intent(mainScreen, ExtraSecurityActivity.class);
                            i.putExtras((Bundle)msg.obj);
                            mainScreen.startActivity(i);
                        }
                        break;
                    }
                    // Opens the terminal through the screen controller's proxy activity. Nothing
                    // happens when msg.obj is null.
                    case 409: // terminal activity
                        logger.info(" ----- START TERMINAL ACTIVITY MESSAGE RECEIVED ------- (this: " + this.toString() + ", maImpl: " + maImpl.toString() + ")", FileLogger.ZONE_P);
                        if (msg.obj != null) {
                            Bundle args = (Bundle)msg.obj;
                            MainFlows.Companion.openTerminal(maImpl.getMainProxy(), args);
                        }
                        break;
                    // Starts the RC connection task. This is refused while the screen controller
                    // is waiting for an activity result, and it is aborted when the lifecycle
                    // state is 0. If there is no connection controller, nothing is started.
                    case 410: { // RC connection
                        logger.info(" ----- START RC CONNECTION MESSAGE RECEIVED ------- (this: " + this.toString() + ", maImpl: " + maImpl.toString() + ")", FileLogger.ZONE_P);
                        boolean awaitingResult = maImpl.isExpectingResult();
                        if (msg.obj != null && !awaitingResult) {
                            logger.debug("Starting a new RC connection.", FileLogger.ZONE_P);

                            Bundle args = (Bundle) msg.obj;
                            final String parentFragmentTag = args.getString("parentFragmentTag");
                            // Unchecked cast. The sender must put a HashMap of String to String
                            // under this key.
                            HashMap<String, String> paramsForRC = (HashMap<String, String>) args.getSerializable("rc_params_to_start_rc_asynctask");
                            long refID = args.getLong("referenceID");


                            int lifeLycleState = maImpl.getLifecycleState();
                            if (lifeLycleState == 0) {
                                logger.warning("RC Connection flow interrupted. The MainPagerActivity is hidden now.", FileLogger.ZONE_P);
                                break;
                            }

                            // Start the asynctask to connect to the RC.
                            SiteConnectionController conn = MainController.getInstance().getConnectionController(false);
                            if (conn != null) {
                                conn.startSubmitTask(paramsForRC, parentFragmentTag, refID);
                            }
                        } else if (awaitingResult) {
                            logger.warning("An RC Connection seems to be already started.", FileLogger.ZONE_P);
                            break;
                        }
                        break;
                    }
                    // Starts the RC activity for result with request code 0. It is aborted when
                    // the lifecycle state is 0 and refused while a result is still awaited.
                    case 411: { // RC activity
                        logger.info(" ----- START RC ACTIVITY MESSAGE RECEIVED ------- (this: " + this.toString() + ", maImpl: " + maImpl.toString() + ")", FileLogger.ZONE_P);


                        int lifeCycleState = maImpl.getLifecycleState();
                        if (lifeCycleState == 0) {
                            logger.warning("RC Activity start interrupted. The MainPagerActivity is hidden now.", FileLogger.ZONE_P);
                            break;
                        }

                        boolean awaitingResult = maImpl.isExpectingResult();

                        if (msg.obj != null && !awaitingResult) {
                            logger.debug("Starting a brand new RC.", FileLogger.ZONE_P);
                            Intent i = new Intent(maImpl.getMainProxy(), RCActivityProxy.class);
                            // The waiting flag is set before the launch. From then on, tasks 410
                            // and 411 refuse to start anything while the flag stays set.
                            maImpl.setAwaitingResult(true);
                            maImpl.getMainProxy().startActivityForResult(i, 0);
                        } else if (awaitingResult) {
                            logger.warning("An RC activity seems to be already started.", FileLogger.ZONE_P);
                            break;
                        }
                        break;
                    }
                    // Starts a system activity for result with request code 1010. If no activity
                    // can handle the intent, or permission is denied, the matching raw message is
                    // posted as an error together with the intent's data string.
                    case 412: { // system activity for result
                        if (msg.obj != null && msg.obj instanceof Intent) {
                            Intent intent = (Intent)msg.obj;

                            try {
                                maImpl.getMainProxy().startActivityForResult(intent, 1010);
                            } catch (ActivityNotFoundException ex) {
                                String errorMsg = MainController.getInstance().getRawMessage(39);
                                MainFlows.Companion.postRawMessage(new ErrorMessage(errorMsg + "\n\n" + intent.getDataString(), 39));
                            } catch(SecurityException ex) {
                                String errorMsg = MainController.getInstance().getRawMessage(385);
                                MainFlows.Companion.postRawMessage(new ErrorMessage(errorMsg + "\n\n" + intent.getDataString(), 39));
                            }
                            logger.debug("Set pending alarm to delete the temporary saved files.", FileLogger.ZONE_N);
                        }
                        break;
                    }
                    // Without a Bundle, the logout runs with forgotPasswordTicket false and the
                    // source "Unknown.". The same defaults apply to keys missing from the Bundle.
                    case 700: { // log out and clean up
                        boolean forgotPasswordTicket = false;
                        String calledFrom = "Unknown.";
                        if(msg.obj != null && msg.obj instanceof Bundle){
                            forgotPasswordTicket = ((Bundle)msg.obj).getBoolean("forgotPasswordTicket", false);
                            calledFrom = ((Bundle)msg.obj).getString("callSource", "Unknown.");
                        }
                        logOutAndCleanUp(forgotPasswordTicket, calledFrom);
                        break;
                    }

                    // Selects the computers-or-login tab of the bottom navigation.
                    case 418: {
                        maImpl.selectBottomNavItem(R.id.bottom_nav_computers_or_login);
                        break;
                    }
                    // Selects the Files tab of the bottom navigation.
                    case 419: {
                        maImpl.selectBottomNavItem(R.id.bottom_nav_files);
                        break;
                    }
                    // Opens the host login page with the Bundle from msg.obj. Without a Bundle,
                    // nothing happens.
                    case 403: { // host login page
                        if (msg.obj != null) {
                            String fragmentClassName = HostLoginFragment.class.getName();
                            Bundle args = (Bundle) msg.obj;
                            maImpl.openFragment(fragmentClassName, args);
                        }
                        break;
                    }
                    // First brings the pager back to page 0 if it is elsewhere, then goes on into
                    // the page update below.
                    case 238:
                        if (maImpl.getCurrentPageIndex() != 0) {
                            maImpl.showPageAnimated(0, false);
                        }
                        // falls through
                    case 239: { // update the page given by index or tag
                        Object obj = msg.obj;

                        if (obj != null && obj instanceof Bundle) {
                            Bundle bundle = (Bundle)msg.obj;

                            // pageIndex wins over pageTag when the Bundle has both. An index is
                            // turned into the tag the adapter last used for that page.
                            String tag = null;
                            if (bundle.containsKey("pageIndex")) {
                                int pageIndex = bundle.getInt("pageIndex");
                                tag = maImpl.getPagerAdapter().getLastFragmentTag2(pageIndex);
                            } else if(bundle.containsKey("pageTag")) {
                                tag = bundle.getString("pageTag");
                            }

                            // The optional goodCase flag is reused for two things: it sets whether
                            // alerts are visible, and it is the argument passed to cancel3.
                            boolean alertsOnTop = false;
                            if (bundle.containsKey("goodCase")) {
                                alertsOnTop = bundle.getBoolean("goodCase");
                            }

                            if (tag != null) {
                                FragmentManager fm = controller.getCurrentFragmentManager();
                                Fragment fragment = (fm != null) ? fm.findFragmentByTag(tag) : null;

                                // The first matching type decides the action. For example, a
                                // FileListFragment that also implements Cancellable gets startTask
                                // and is never cancelled.
                                if (fragment != null && fragment instanceof FileListFragment) {
                                    ((FileListFragment)fragment).startTask();
                                } else if (fragment != null && fragment instanceof BgaListFragment) {
                                    ((BgaListFragment) fragment).startTask();
                                } else if (fragment != null && fragment instanceof AlertsFragment) {
                                    ((AlertsFragment) fragment).setAlertsVisible(alertsOnTop);
                                } else if (fragment != null && fragment instanceof Cancellable) {
                                    Cancellable c = (Cancellable)fragment;
                                    String nextTag = c.getSubtitle3();
                                    boolean canceled = c.cancel3(alertsOnTop);
                                    // If the cancel did not happen and the fragment names a
                                    // non-empty next tag, that tag is sent on, so the update moves
                                    // to the next page.
                                    if (!canceled && nextTag != null && nextTag.length() > 0) {
                                        MainFlows.Companion.sendPageTag(nextTag);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Chooses where to start the host login activity. For example, with tracking
                    // type 3 and an app-compat activity other than the proxy, it starts as a plain
                    // activity from that activity. Tracking types 1, 2 and 4 go to the proxy for a
                    // result with code 2324.
                    case 425: { // host login activity
                        if (msg.obj != null) {
                            Bundle arguments = (Bundle)msg.obj;

                            int trackInd = arguments.getInt ("trackingTypeIndex");

                            // Other tracking types start the login activity detached from the pager activity.
                            if (!maImpl.getMainProxy().equals(mainScreen) && mainScreen != null && trackInd != 2 && trackInd != 4 && trackInd != 1) {
                                Intent i = new Intent(mainScreen, HostLoginActivity.class);
                                i.putExtras(arguments);
                                mainScreen.startActivity(i);
                            } else {
                                // Start Host Login Activity on PagerActivity Context

                                Intent i = new Intent(maImpl.getMainProxy(), HostLoginActivity.class);
                                i.putExtras(arguments);
                                maImpl.getMainProxy().startActivityForResult(i, 2324);
                            }
                        }
                        break;
                    }
                    // Codes not handled here go to the base handler, but only while a usable
                    // screen controller exists.
                    default:  {
                        super.handleMessage(msg);
                    }
                }
            } else {
                // Messages arriving with no usable screen controller are dropped, not queued; only
                // this warning with the code remains.
                logger.warning("The MainController hasn't got the current MainActivityImpl (or will be set to null soon), therefore the nr" + msg.what + " message can't be handled!", FileLogger.ZONE_T);
            }
        } catch (Exception e) {
            String errorMsg = "Cannot handle task: " + msg.what;
            logger.errorWithThrowable(errorMsg, e, FileLogger.ZONE_U + FileLogger.ZONE_T + FileLogger.ZONE_V);
            CrashReporter.reportCrash(e);
        }
    }
}
