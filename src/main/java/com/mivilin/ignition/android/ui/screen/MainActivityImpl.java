/*
 * Runs the main screen: a bottom navigation bar switches between a view pager of layered pages and
 * a single-fragment container for login, host list, alerts or settings, while two further bars
 * carry file-manager commands and paste-target mode. The hosting activity forwards lifecycle, key,
 * menu, focus and result callbacks here, and initMainScreen has to run first because it builds the
 * views and the adapter that many methods read. Selection state, the pending copy or move
 * (fmPanelId, fmPath, fmMode) and the result-wait flag and queue are shared across these
 * callbacks. A saved-state flag makes a recreated instance clean up the native interface.
 */
package com.mivilin.ignition.android.ui.screen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.nativeif.IIgnitionLib;
import com.mivilin.ignition.android.nativeif.NativeInterface;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.component.CustomViewPager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.DebugConfigurationProxy;
import com.mivilin.ignitionpro.android.MainActivityProxy;
import com.mivilin.ignitionpro.android.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import app.sort.CleanupRunnable;
import app.errors.DeviceInfo;
import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.MainTaskHandler;
import app.controller.SiteConnectionController;
import app.crash.CrashReporter;

import app.filetransfer.MediaStoreFileSource;
import app.dialog.AlertsFragment;
import app.dialog.CustomFragment;
import app.dialog.FileListFragment;
import app.dialog.HostConnectFragment;
import app.dialog.HostListFragment;
import app.dialog.LoginFragment;
import app.dialog.QsrSettingsFragment;
import app.dialog.RsaInputValidator;
import app.dialog.TrackedFragment;
import app.messages.LocalizationHelper;
import app.hosts.CustomFragmentPagerAdapter;
import app.hosts.FileListModel;
import app.hosts.FragmentInfo;
import app.debugconfig.MainSettingsFragment;
import app.bga.FeedbackUtil;
import app.bga.FileManager;

/**
 * Implementation of the Main screen.
 */
public class MainActivityImpl extends BaseActivityImpl
								implements
								ViewPager.OnPageChangeListener,
								BottomNavigationView.OnNavigationItemSelectedListener{
	
	/**
	 * Tagged file logger; each call also passes a FileLogger zone constant.
	 */
	private static FileLogger.TagLogger LOG = FileLogger.createTagLogger ("MainActivityImpl");	
	
	/*---------------------------------------------------------*/
	// root layout			
	ViewGroup mainLayout;
		
	// navbars
	BottomNavigationView bottomNavigation;
	/**
	 * Command bar shown while file-list items are selected, that is after updateFileManagerMenu
	 * gets a non-null list; its items are routed back to the current FileListFragment.
	 */
	BottomNavigationView bottomFmCommands;
	/**
	 * Paste-target bar for a pending copy or move; its visibility is the test isFileManagerVisible
	 * uses, so showing or hiding it turns file-manager mode on or off.
	 */
	BottomNavigationView bottomFmTarget;
	
	// viewpager
	CustomViewPager viewPager; 
	/**
	 * Created in initMainScreen but attached to viewPager only later by a posted runnable;
	 * onDestroy releases it and sets it to null.
	 */
	CustomFragmentPagerAdapter pagerAdapter;
	
	// single fragment mode (for non pager-compatible view hiearachies)
	FrameLayout singleFragmentContainer;
	
	// native interface helpers
	private boolean needsNativeCleanup = false;
	/**
	 * Set by markSkipResume; the next onResume2 then only runs the skip flow and any pending
	 * native cleanup, and clears the flag.
	 */
	private boolean skipNextResume = false;
	
	// file manager
	long fmPanelId = 0;
	/**
	 * Folder path of the source panel captured by enterFileManagerMode; updatePasteButton compares
	 * it with the target, and paste passes it to the transfer.
	 */
	String fmPath = "";
	/**
	 * Copy or move mode, passed unchanged to createCopyMoveTransfer when the user pastes.
	 */
	int fmMode = 0;
	
	// bottom menu keeping
	int selectedNavItem = -1;
	
	// current fragment tag
	String currentFragmentTag = null;
	
	// result wait queue
	private boolean expectingResult = false;

	/**
	 * Receives the result code of request 24385; stored only while a result is awaited and dropped
	 * once it has been signalled.
	 */
	private ArrayBlockingQueue<Object> resultQueue = null;
	/**
	 * Read and written only under this instance's monitor, in setWindowFocused and hasWindowFocus.
	 */
	private boolean windowFocused = false;

	/**
	 * Volatile, so a reader on another thread sees the intent last stored by initMainScreen,
	 * onNewIntent or clearLaunchIntent.
	 */
	private volatile Intent launchIntent = null;
	
	// keys
	private static String KEY_EXPECTING_RESULT = "MainActivityImpl:aab"; 
	/**
	 * Saved as true only when a connection controller exists and no result is awaited; a new
	 * instance that reads true performs native cleanup.
	 */
	private static String KEY_RECREATE = "MainActivityImpl:aac";
	
	/**
	 * Stamped with the current time in onDestroy; being static, the value outlives this instance.
	 */
	public static long lastPauseTime = 0L;
	
	
	/*---------------------------------------------------------*/
	public MainActivityImpl () {		
		// A MainTaskHandler is needed: onDestroy casts the handler to it to record this instance's
		// hash, and logs an error for any other handler.
		setHandler(new MainTaskHandler());		
	}
	
	/*---------------------------------------------------------*/
	public static void showMaxConnectionsDialog(LayoutInflater inflater, Context context) {
		
		// The message text comes from the localization handler, and its %MAXCONNCOUNT placeholder
		// is replaced with the fixed count 9 before the dialog is shown.
		LocalizationHelper translator = MainController.getInstance().getLocalizationHandler();
		
		AlertDialog.Builder maxConnectionsBuilder = new AlertDialog.Builder(context, R.style.LMIAlertDialogTheme);
		
		// ok-button
		maxConnectionsBuilder.setPositiveButton(translator.getMessage(21), null);
		
		// title
		maxConnectionsBuilder.setTitle(translator.getMessage(118));
		
		// text
		View confirmationInflator = inflater.inflate (R.layout.dlg_confirm, null);
		((TextView)confirmationInflator.findViewById(R.id.confirmDialogMessage)).setText(translator.getMessage(195).replace("%MAXCONNCOUNT","9"));
		// The positive button has a null listener, so pressing it only closes the dialog.
		maxConnectionsBuilder.setView(confirmationInflator).create().show();
	}		
	
    /** 
     * Creates and shows the first time user dialog.
     */
    public static AlertDialog createFirstTimeUserDialog(Context context){

        // The dialog is shown before it is returned, so the caller gets an already visible dialog
        // it can keep or dismiss.
        LocalizationHelper translator = MainController.getInstance().getLocalizationHandler();

        // A throwaway enabled TextView built on the same context supplies the theme's default text
        // color, which is then copied onto the three step labels.
        TextView colorSource = new TextView(context);
        colorSource.setEnabled(true);

        // get the view visuals
        View view  = View.inflate(context, R.layout.dlg_first_time_user_fow, null);

        TextView tv = (TextView) view.findViewById(R.id.ftuf_textStep1);
        tv.setText(translator.getMessage(464));
        tv.setTextColor(colorSource.getCurrentTextColor());

        tv = (TextView) view.findViewById(R.id.ftuf_textStep2);
        tv.setText(translator.getMessage(468));
        tv.setTextColor(colorSource.getCurrentTextColor());

        tv = (TextView) view.findViewById(R.id.ftuf_textStep3);
        tv.setText(translator.getMessage(466));
        tv.setTextColor(colorSource.getCurrentTextColor());

        // setup dialog builder
        AlertDialog.Builder niceDialogBuilder = new AlertDialog.Builder(context, R.style.LMIAlertDialogTheme);
        // No listener on the positive button: it only closes the dialog.
        niceDialogBuilder.setPositiveButton(translator.getMessage(225), null);
        niceDialogBuilder.setTitle(translator.getMessage(138)).setView(view);

        AlertDialog dlg = niceDialogBuilder.create();
        dlg.show();
        return dlg;
	}
	

	
	/*---------------------------------------------------------*/
	private void cleanupNativeIfRequired(){	
		// cleanup native interface if required
		NativeInterface.LMICleanupIfRequiredAndInit(needsNativeCleanup, true);
		// Reset so a later onResume2 does not repeat the cleanup; when no recreation was flagged
		// the call above simply receives false.
		needsNativeCleanup = false;
	}
	
	
	/** Enables the logout button while logged in with a host list page present. */
	private synchronized void updateLogoutButton() {
		// Only the QSR edition has a logout item, and the layout must exist; before initMainScreen
		// both views are null and the method returns. The method is synchronized on this instance.
		if ((!DeviceInfo.isQsrEdition()) || (mainLayout == null) || (viewPager == null)) {
			return;
		}
		
		MainController controller = MainController.getInstance();
		SiteConnectionController conn = controller.getConnectionController(false);
		
		boolean v = false;
		// The item is enabled only when a connection controller exists, is logged in, and a host
		// list page exists; in every other case it is disabled.
		if ((conn != null) && conn.isLoggedIn()) {
			if (hasHostListPage()) {
				v = true;
			}
		}
		
		// The logout item is looked up by resource name at runtime; when the build has no such id,
		// getIdentifier yields 0 and the menu is left untouched.
		int id = mainLayout.getResources().getIdentifier("bottom_nav_logout", "id", mainLayout.getContext().getPackageName());
		if (id != 0) {
			MenuItem logoutItem = bottomNavigation.getMenu().findItem(id);
			LOG.debug("Logout button enabled: "+v, FileLogger.ZONE_W);
			logoutItem.setEnabled(v);
		}
	}
	
	/** Hide/Show the alerts button. */
	private void updateAlertsMenuItem() {
		MainController controller = MainController.getInstance();
		// Alerts show only when the controller supports them and the preference hasAlertsInProfile
		// is true; a missing preference counts as false.
		boolean showAlerts = controller.areAlertsSupported()
				&& (Boolean) controller.getPreferenceOr("hasAlertsInProfile", Boolean.FALSE);
		setAlertsMenuVisible(showAlerts);
	}
	
	/** Shows confirmation dialog for exit. */
	private void confirmExit() {
		final MainController controller = MainController.getInstance();
		
		// With transfers still running the user must confirm first; otherwise the activity
		// finishes at once.
		if (FileManager.getInstance().hasActiveTransfers()) {
			LocalizationHelper translator = controller.getLocalizationHandler();		
			String mesg = translator.getMessage(345);
			String title = translator.getMessage(469);		
			
			// Not cancelable, so the dialog closes only through its buttons: the positive one just
			// dismisses and keeps the app open, the negative one finishes the main activity.
			new AlertDialog.Builder(controller.getContext(), R.style.LMIAlertDialogTheme)
			.setTitle(title)
			.setMessage("" + mesg)
			.setCancelable(false)		
			.setPositiveButton(translator.getMessage(184), new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dlg, int whichButton) {
		        	dlg.dismiss();
		        }
			})		 		
			.setNegativeButton(controller.replaceProductString(translator.lookupMessage(456, false)), new DialogInterface.OnClickListener() {
				@Override
		        public void onClick(DialogInterface dlg, int whichButton) {
		        	finishMainActivity();
		        }
		     })		     
			.show();
		} else {
			finishMainActivity();
		}
	}
	
	/**
	 * Clears the pager adapter before finishing the proxy; if the controller holds no main
	 * activity, only the adapter is cleared.
	 */
	private void finishMainActivity() {
		// clean the adapter
		pagerAdapter.clearAll();
		
		// quit main activity
		MainActivityProxy maProxy = MainController.getInstance().getMainActivity();
		if (maProxy != null) {
			maProxy.finish();
		}
	}
	
	/**
	 * Logs info about current device's CPU and architecture support.
	 */
	private void logCpuInfo ()
	{
		// The ABI query and the file read both sit inside the outer try, so any failure ends in
		// one warning instead of propagating to the caller.
		try {
			String nativeAbi = NativeInterface.getAbi ();
			LOG.trace ("CPU native ABI: "+nativeAbi, FileLogger.ZONE_T);
			
			BufferedReader br = null;
			try {
				// Every line of /proc/cpuinfo becomes its own trace entry.
				br = new BufferedReader (new FileReader ("/proc/cpuinfo"));
				String cpuLine;
				while ((cpuLine=br.readLine()) != null) {
					LOG.trace ("CPU info: "+cpuLine, FileLogger.ZONE_T);
				}				
				br.close();
			} catch (Exception e) {
				// On a read error the reader is closed here and the exception rethrown to the
				// outer handler, which logs the warning.
				if (br != null) br.close();
				throw e;
			}
		} catch (Exception e) {
			LOG.warning("CPU info not available", FileLogger.ZONE_T);
		}
	}
	
	/*---------------------------------------------------------*/
	
	private void scheduleLogoutUpdate() {
		// Posted to the handler, so the button is updated after the current callback returns
		// rather than inside it.
		handler.post(new Runnable () {
			@Override
			public void run() {
				updateLogoutButton();
			}
		});
	}
	
	/**
	 * Only logs once the base class has handled the restart.
	 */
	@Override
	/** Activity's onRestart */
	public void onRestart2() {

		super.onRestart2();

		LOG.info("onRestart()", FileLogger.ZONE_U);
     	
	}
	
	/** Call from Activity */
	public boolean restorePagerState(int position, String parentId, Bundle bl) {
		// Replaces the last page with the one restored for position and parentId, then refreshes
		// the logout button because the set of host list pages may have changed.
		boolean b = pagerAdapter.replaceLastPage(position, parentId, bl);
		scheduleLogoutUpdate();
		return b;
	}
	
	/** Call from Activity */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Sets IsHostListInvalid to true on every restore, whatever the bundle holds.
		super.onRestoreInstanceState(savedInstanceState);		
		
		// invalidate hostlist always
		MainController.getInstance().setPreference("IsHostListInvalid", Boolean.TRUE);
		
		// needs to do native cleanup?
		if (savedInstanceState != null) {
			// True means the previous instance had a connection controller and awaited no result,
			// so native state is cleaned up right away; initMainScreen resets this key to false in
			// the bundle it is given.
			if (savedInstanceState.getBoolean(KEY_RECREATE)) {
				needsNativeCleanup = true;
				cleanupNativeIfRequired();
			}
		}
	}

	public void markSkipResume() {
		skipNextResume  = true;
	}
	
	@Override
	/** Activity's onResume */
	public void onResume2() {		
		LOG.info("onResume()", FileLogger.ZONE_U);
		super.onResume2();
		
		// The skip flow runs while the flag is still set and before any native cleanup; the flag
		// itself is cleared only after that cleanup.
		if (skipNextResume) MainFlows.Companion.resumeAfterSkip();
		
		// needs to do native cleanup?
		if (needsNativeCleanup) cleanupNativeIfRequired();		
		
		// A skipped resume returns before the navigation refresh; otherwise the stored nav item,
		// or the computers-or-login item while it is still -1, is selected again, which goes
		// through onNavigationItemSelected and rebuilds the shown fragment.
		if (skipNextResume) { // skipping this resume? 
			skipNextResume = false;
			return;
		}
			
		// refresh nav state
		selectBottomNavItem(selectedNavItem == -1 ? R.id.bottom_nav_computers_or_login : selectedNavItem);
		
		// restore the default pages if missing
        MainFlows.Companion f = MainFlows.Companion; 
		
		// Re-adds the local file list page and the QSR settings page when the pager lacks them, in
		// that order, on every resume that is not skipped.
		f.addLocalFileListIfMissing();
		
		f.addQsrSettingsIfMissing();
		
		// check if out of mem crash reported happened
    	Boolean bOutOfMem = (Boolean)MainController.getInstance().getPreference("previous_rc_outofmem_crash");
		// The out-of-memory flag left by a previous crash is reported once and then removed, so
		// later resumes report nothing.
		if (bOutOfMem != null && bOutOfMem) 
		{
			MainController.getSettings().reportErrorMessage(56, null, FileLogger.ZONE_U + FileLogger.ZONE_U, false);
			
			// clear the oom - we show it only once
			MainController.getInstance().removePreference("previous_rc_outofmem_crash");
		}

		// Runs after navigation and default pages are settled, so the logout state reflects the
		// pages now present.
		updateLogoutButton();
		
		// clear the csus flag
		LMITrackHelper.getSingleClientUseSummaryProperties(false)
			.putBoolean(LMITrackHelper.PROP_CSUS_ACTIVE_RC, false);
	}
	
	/** Call from Activity */
	public void clearLaunchIntent() {
		launchIntent = null;
	}
	
	/** Call from Activity */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// Stored so onPostCreate can restore the awaiting flag in the recreated instance.
		outState.putBoolean(KEY_EXPECTING_RESULT, isExpectingResult());	
		
		// need to do the tricky native cleanup?
		// don't do the cleanup if we're getting destroyed because of a result
		if (MainController.getInstance().getConnectionController(false)==null||isExpectingResult()) {
			// No native cleanup is requested without a connection controller or while a result is
			// pending, so a recreation caused by another activity returning its result keeps
			// native state.
			outState.putBoolean(KEY_RECREATE, false);
		} else {
			outState.putBoolean(KEY_RECREATE, true);
		}
	}
	
	/**  Switch to another page index */	
	public void showPage(final int page) {
		showPageAnimated(page, false);
	}
	
	/**  Switch to another page index */	
	public void showPageAnimated(final int page, final boolean animated) {		
		// Runs through the app config's UI runner, so callers on any thread can switch pages; the
		// page changes when the runnable runs, not when this method returns.
		MainController.getAppConfig().runOnUi(MainController.getInstance().getMainActivity(), new Runnable(){
			@Override
			public void run() {
				viewPager.setCurrentItem(page, animated);
			}
		});	
	}
	
	/**
	 * Activity's onStart()
	 */
	@Override
	public void onStart2() {
		LOG.info("onStart()", FileLogger.ZONE_U);
		super.onStart2();
	}
	
	/**
	 * Scroll to panel specified by id
	 * @param hlid The pager layer id that openFragment or openFragmentAt returned
	 */
	public void showPanelById(long hlid, boolean animated) {        
        // Translates a pager layer id from openFragment or openFragmentAt into its page position
        // and scrolls there.
        int page = pagerAdapter.getPositionByLayerId(hlid);
        viewPager.setCurrentItem(page, animated);
	}
	
	/**
	 * Activity's onStop()
	 */
	@Override
	public void onStop2() {
		
		LOG.info("onStop()", FileLogger.ZONE_U);
		
		// do not flush while waiting for an activity result
		if (!isExpectingResult()) {
			// flush low-power client use summary (if any is collected)
			SiteConnectionController con = MainController.getInstance().getConnectionController(false);
			// The summary is flushed only when logged in and not awaiting a result, so leaving for
			// another activity's result is not treated as going to the background.
			if ((con!=null) && con.isLoggedIn()) {
				LMITrackHelper.flushSingleClientUseSummary(
						LMITrackHelper.VALUE_CSUS_EVENT_TRIGGER_BACKGROUND);
			}
		}
		super.onStop2();
	}	
	
	/**
	 * Sets whether the activity is currently waiting for an activity result.
	 */
	public void setAwaitingResult(boolean bAwaiting) {
		// Passing a null queue keeps any queue already stored.
		setAwaitingResultWithQueue(bAwaiting, null);
	}

	/**
	 * Returns false, so trackball events are not consumed here.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Sets whether the activity is currently waiting for an activity result,
	 * keeping the queue the result is delivered to.
	 */
	public void setAwaitingResultWithQueue(boolean bAwaiting, ArrayBlockingQueue<Object> queue) {
		// Clearing the flag leaves a stored queue in place; it is dropped only after request 24385
		// has been signalled in handleActivityResult.
		expectingResult = bAwaiting;
		if ((queue != null) && bAwaiting) {
			resultQueue = queue;
		}
	}
	
	public void setWindowFocused (boolean focused) {
		synchronized(this) {
			windowFocused = focused;
		}
	}
	
	// launches an activity and marks this activity as waiting for its result
	public void launchActivityForResult(Class cls, int reqID) {
		// Without a main proxy nothing is launched and the awaiting flag keeps its value;
		// otherwise the flag is set before the launch, so a state save during it records the wait.
		MainActivityProxy pxy = getMainProxy();
		if (pxy!=null)
		{
			setAwaitingResult(true);				
			pxy.startActivityForResult(new Intent(pxy, cls), reqID);
		}
	}
	
	// sends an intent and keeps the queue the result is delivered to
	public void startIntentSenderWithQueue(IntentSender is, int reqID,
			Intent fi,int bitflags1,int bitflags2,int bitflags3,Bundle b,
			ArrayBlockingQueue<Object> resultQueue) throws IntentSender.SendIntentException {
		MainActivityProxy pxy = getMainProxy();
		if (pxy!=null)
		{
			// The queue is kept so handleActivityResult can hand it the result code when request
			// 24385 returns.
			setAwaitingResultWithQueue(true, resultQueue);				
			pxy.startIntentSenderForResult(is, reqID, fi, bitflags1, bitflags2, bitflags3,b);
		}
	}	
	
	/**
	 * Invoked when file manager enters the paste target mode.
	 * 
	 * @param fmPanelId
	 * @param mode
	 */
	public void enterFileManagerMode(long fmPanelId, int mode) {		
		// hide viewpager and bottom menu
	    bottomNavigation.setVisibility(View.INVISIBLE);
	    // Entering paste-target mode hides both other bars; only bottomFmTarget stays visible,
	    // which is what isFileManagerVisible and updatePasteButton check.
	    bottomFmCommands.setVisibility(View.INVISIBLE);
	    
	    // show commands navbar
	    bottomFmTarget.setVisibility(View.VISIBLE);
	    
	    // set target navbar strings
	    MainController c = MainController.getInstance();
	    bottomFmTarget.getMenu().findItem(R.id.bottom_fm_cancel).setTitle(c.getMessage(184));
	    bottomFmTarget.getMenu().findItem(R.id.bottom_fm_pastehere).setTitle(c.getStringResource(R.string.fm_cmd_paste_here));
	    
	    // save fm state
	    this.fmPanelId = fmPanelId;
	    // The source panel's current path is captured now, in folder form, so later navigation in
	    // that panel does not change the source folder passed to the transfer.
	    this.fmPath = FileManager.toFolderPath(MainController.getIgnitionLib().fmGetPathOfPanel(this.fmPanelId));
	    this.fmMode = mode;
	    
	    // menu state
	    updatePasteButton();
	}
	
	/**
	 * Shows or hides the alerts navigation item.
	 */
	public void setAlertsMenuVisible(boolean shown) {
		// Ignored in the QSR edition and before the bar exists; a menu without the alerts item is
		// left unchanged.
		if ((bottomNavigation != null) && !DeviceInfo.isQsrEdition()) {
			MenuItem item = bottomNavigation.getMenu().findItem(R.id.bottom_nav_alerts);
			if (item != null)			
				item.setVisible(shown);
		}
	}
	
	/**
	 * Update the menu according to the disabled cmds and current menu mode.
	 * A null list restores the main navigation.
	 */
	public void updateFileManagerMenu(ArrayList<Integer> disabledCmds) {
		// reset menu
		if (disabledCmds != null) {
			// hide viewpager and bottom menu
		    bottomNavigation.setVisibility(View.INVISIBLE);
		    // A non-null list switches to the command bar and hides the other two; null brings
		    // back the main bar and hides both file-manager bars.
		    bottomFmTarget.setVisibility(View.INVISIBLE);
		    
		    // show commands navbar
		    bottomFmCommands.setVisibility(View.VISIBLE);
		    
		    // set menu strings
		    MainController c = MainController.getInstance();
		    IIgnitionLib lib = c.getIgnitionLib();
		    // Titles come from the native library's file-manager controller; when the library or
		    // controller is absent the bar is shown with its existing titles.
		    app.filetransfer.FileManager fmController = null; 
		    if (lib != null) fmController = lib.getFMController();
		    
		    if (fmController != null) {
			    bottomFmCommands.getMenu().findItem(R.id.bottom_fm_delete).setTitle(fmController.getErrorText(219));
			    
			    MenuItem share = bottomFmCommands.getMenu().findItem(R.id.bottom_fm_share);
			    // Only the share item is checked against disabledCmds: a disabled share keeps its
			    // previous title, an enabled one gets the share string. Delete, move and copy are
			    // not enabled or disabled here.
			    if (disabledCmds.contains(R.id.bottom_fm_share)) {
			    	share.setEnabled(false);
			    } else {
			    	share.setTitle(c.getStringResource(R.string.fm_cmd_share));
			    	share.setEnabled(true);
			    }
			    
			    bottomFmCommands.getMenu().findItem(R.id.bottom_fm_move).setTitle(fmController.getErrorText(57));
			    bottomFmCommands.getMenu().findItem(R.id.bottom_fm_copy).setTitle(fmController.getErrorText(42));
		    } 
		} else {
			// show the main navigation
		    bottomNavigation.setVisibility(View.VISIBLE);
		    bottomFmCommands.setVisibility(View.INVISIBLE);
		    bottomFmTarget.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Update the bottom navigation by the selection id.
	 */
	public void updateBottomNavigation() {
		// Shows the fragment for selectedNavItem in singleFragmentContainer, reusing or creating
		// it, or shows the pager when the item has no single fragment. Without a main proxy
		// nothing happens.
		MainActivityProxy proxy = getMainProxy();
		
		if (proxy != null) {
			FragmentManager fragmentManager = proxy.getSupportFragmentManager();
			// A fragment commit after the state has been saved would throw, so the whole update is
			// skipped until a later call.
			if (fragmentManager.isStateSaved()) return;
			
			// init tags
			String targetFragTag = null;
			String replaceFragTag = null;
			// These tags are the only ones the hide loop below manages; a fragment added under any
			// other tag is not hidden by it.
			final String FRAG_HOST_LIST = "FragmentHostList"; 
			final String FRAG_NEW_LOGIN = "FragmentCLS";
			final String FRAG_ALERTS = "FragmentAlerts";
			final String FRAG_SETTINGS = "SettingsFragment";
			final String FRAG_PRO_SETTINGS = "FragmentQsrSettings";
			final String[] allTags = new String[] {FRAG_HOST_LIST, FRAG_NEW_LOGIN, FRAG_ALERTS, FRAG_SETTINGS, FRAG_PRO_SETTINGS};
			MainController controller = MainController.getInstance();
			
			// create the target fragment
			Fragment targetFrag = null;
			// True only when the target fragment is new in this call; it decides whether the
			// fragment is added to the container and whether a validator is cleared or
			// revalidated.
			boolean createdFrag = false;
			switch (selectedNavItem) {
				case R.id.bottom_nav_computers_or_login:
					// Login and host list share the first nav item: without an active connection
					// login is the target and the host list is removed, with one it is the other
					// way round; outside QSR the item title follows.
					if (!controller.isConnectionActive()) {
						if (!DeviceInfo.isQsrEdition())
							bottomNavigation.getMenu().getItem(0).setTitle(controller.getStringResource(R.string.main_nav_login));
						replaceFragTag = FRAG_HOST_LIST;
						// A fragment already registered under the tag is reused so its state
						// survives tab switches; only a missing one is created.
						targetFrag = fragmentManager.findFragmentByTag(FRAG_NEW_LOGIN);
						if (targetFrag == null) {
							targetFrag = new LoginFragment();
							createdFrag = true;
						}
						targetFragTag = FRAG_NEW_LOGIN;
					} else {
						if (!DeviceInfo.isQsrEdition())
							bottomNavigation.getMenu().getItem(0).setTitle(controller.getStringResource(R.string.main_nav_computers));
						replaceFragTag = FRAG_NEW_LOGIN;
						targetFrag = fragmentManager.findFragmentByTag(FRAG_HOST_LIST);									
						if (targetFrag == null) {
							targetFrag = new HostListFragment();
							createdFrag = true;
						}
						targetFragTag = FRAG_HOST_LIST;
					}
					break;
				
				case R.id.bottom_nav_alerts:					
					targetFrag = fragmentManager.findFragmentByTag(FRAG_ALERTS);
					if (targetFrag == null) {
						targetFrag = new AlertsFragment();
						createdFrag = true;
					}
					targetFragTag = FRAG_ALERTS;
					break;
				
				case R.id.bottom_nav_settings:
					// The settings item opens a different fragment per edition, each under its own
					// tag.
					if (!DeviceInfo.isQsrEdition()) {
						targetFrag = fragmentManager.findFragmentByTag(FRAG_SETTINGS);
						if (targetFrag == null) {
							targetFrag = new MainSettingsFragment();
							createdFrag = true;
						}
						targetFragTag = FRAG_SETTINGS;
					} else {
						targetFrag = fragmentManager.findFragmentByTag(FRAG_PRO_SETTINGS);
						if (targetFrag == null) {
							targetFrag = new QsrSettingsFragment();
							createdFrag = true;
						}
						targetFragTag = FRAG_PRO_SETTINGS;
					}
					break;	
					
				case R.id.bottom_nav_logout:
					// Outside the QSR edition the logout item does nothing here; targetFrag stays
					// null, so the pager is shown below.
					if (DeviceInfo.isQsrEdition()) {
						// logged in with a host list page?
						SiteConnectionController conn = MainController.getInstance().getConnectionController(false);	
						// A logged-in QSR session with a host list page gets a confirmation
						// dialog; otherwise the pager goes to page 0. In both cases targetFrag
						// stays null, so the pager becomes visible below.
						if ((conn!=null) && conn.isLoggedIn() && hasHostListPage()) {
							// show logoff confirmation dialog
							final Context context = getMainProxy();
							LocalizationHelper translator = MainController.getInstance().getLocalizationHandler();
							AlertDialog.Builder b = new AlertDialog.Builder(context, R.style.LMIAlertDialogTheme);
		
							// title
							int localIdentifier = context.getResources().getIdentifier("logout_title", "string", context.getPackageName());
							// Title and message are looked up by resource name, so either is left
							// out when the build lacks that string.
							if (localIdentifier != 0) {
								b.setTitle(context.getString(localIdentifier));
							}
							// mesg
							localIdentifier = context.getResources().getIdentifier("logout_message", "string", context.getPackageName());
							if (localIdentifier != 0) {
								b.setMessage(context.getString(localIdentifier));
							}
							// ok
							b.setPositiveButton(translator.getMessage(21), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Confirming logs out, disconnects, and posts a logout-button
									// refresh that runs after this click has returned.
									SiteConnectionController.logout();
									
									MainFlows.Companion.disconnect(true, false, "Qsr logout.");
									
									// update the logout button
									scheduleLogoutUpdate();
								}
							});
							// cancel
							b.setNegativeButton(translator.getMessage(184), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Cancelling selects the first nav item again, which leaves
									// the logout tab through onNavigationItemSelected.
									MainActivityImpl.this.selectBottomNavItem(R.id.bottom_nav_computers_or_login);
								}
							});
							// create and show
							AlertDialog d = b.create();
							d.show();
						} else {
							showPage(0);
						}
					}
					
					break;

				case R.id.bottom_nav_files:
					// Files adds the Files cloud page to the pager unless it has one, and leaves
					// targetFrag null, so the pager of file pages stays in front here.
					FragmentHolderActivity.openFiles(getMainProxy(), controller.getStringResource(R.string.main_nav_files), null);
					break;											
			}
			
			
	    	// create and replace fragment
			fragmentManager.executePendingTransactions();
			// Pending transactions are executed just above, so this transaction and the lookups
			// below see fragments from earlier commits.
			FragmentTransaction t = fragmentManager.beginTransaction();
			
					    
		    // manually replace
	        Fragment replaceFrag = null;
		    if (replaceFragTag != null) {
		    	// The counterpart of the first nav item, login or host list, is removed outright
		    	// instead of hidden, so only one of the two exists at a time.
		    	replaceFrag = fragmentManager.findFragmentByTag(replaceFragTag);
		    	if (replaceFrag != null) {
		    		t.remove(replaceFrag);	        				        	
		    	}
	        }
	        
	        // add the single fragment
	        if ((targetFrag != null) && createdFrag) {
	        	// Only a newly created fragment is added; a reused one is already attached and is
	        	// merely shown below.
	        	t.add(R.id.singleFragmentContainer, targetFrag, targetFragTag);
	        }
	        
	        // hide all other fragment
	        for (int i = 0; i < allTags.length; i++) {
	        	String tag = allTags[i];
		        // Every managed tag other than the target and the one being removed is hidden if
		        // present and visible, so reselecting the same fragment with nothing else visible
		        // leaves the transaction empty.
		        if ((!tag.equals(targetFragTag)) && (!tag.equals(replaceFragTag))) {
		        	Fragment f = fragmentManager.findFragmentByTag(tag);
		        	if (f != null && !f.isHidden())
		        		t.hide(f);
		        }
	        }
		    
	        // identify required layout
	        if (targetFrag != null) {
	        	// When switching from pager to single fragment, the current page is told it lost
	        	// focus before the pager is hidden; the check stops a second notice when it is
	        	// already hidden.
	        	if (viewPager.getVisibility() != View.INVISIBLE) {
					// disable viewpager
					pagerAdapter.notifyFocusLostLast(getCurrentPageIndex(), true, "updateBottomNavigationTo()");
					viewPager.setVisibility(View.INVISIBLE);
	        	}
				
				// show single fragment
				singleFragmentContainer.setVisibility(View.VISIBLE);
				t.show(targetFrag);						
			} 			
		    
			// An empty transaction is not committed, for example when the same visible fragment is
			// selected again.
			if (!t.isEmpty()) {
				t.commit();
			}
			
			if (targetFrag != null) {
				if (targetFrag instanceof RsaInputValidator) {
					// A reused, already added validator is revalidated; a newly created one, or
					// one not added yet, has its input cleared.
					if (!createdFrag && targetFrag.isAdded()) {
						((RsaInputValidator)targetFrag).isValidRsaId("updateBottomNavigationTo");
					} else {
						((RsaInputValidator)targetFrag).clearInput();
					}
				}
	    	} else {
	    		// no single fragment, show viewpager
	    		if (viewPager.getVisibility() != View.VISIBLE) {
	    			// The focus-received notice fires only when the pager actually becomes visible
	    			// again.
	    			viewPager.setVisibility(View.VISIBLE);
	    			pagerAdapter.notifyFocusReceivedLast(getCurrentPageIndex(), true, "updateBottomNavigationTo");	
				}

	    		singleFragmentContainer.setVisibility(View.INVISIBLE);
	    	}
			// Null whenever the pager is shown; getCurrentFragment then uses the pager's top layer
			// instead of this tag.
			currentFragmentTag = targetFragTag;

			// notify all other fragments
			List<Fragment> fragmentList = proxy.getSupportFragmentManager().getFragments();
			for (Fragment f : fragmentList) {
				if (!f.equals(targetFrag)) {
					// Every other validator fragment, except CustomFragment ones, revalidates its
					// passcode after the switch.
					if (f instanceof RsaInputValidator && !(f instanceof CustomFragment)) {
						((RsaInputValidator) f).isValidPasscode("updateBottomNavigationTo");
					}
				}
			}

			// update button state...
			if (createdFrag && DeviceInfo.isQsrEdition())
				scheduleLogoutUpdate();
			
			// refresh menu
			proxy.invalidateOptionsMenu();
		}
	}
		
	/**
	 * Open a new fragment, either in the activity owning the parent fragment,
	 * in the stack of the parent fragment or as a new page.
	 *  
	 * @param fragmentName
	 * @param args
	 * @return
	 */
	public long openFragment(String fragmentName, Bundle args)
	{		
		MainController controller = MainController.getInstance();
		
		// make sure to navigate to it only when a parent fragment
		// is given in the arguments
		String parentId = args != null ? args.getString("parentFragmentTag") : null;
		// -1 means no stack position, so the fragment becomes a new page, or page 0 for the login
		// fragment.
		int insertBeforePosition = -1;		
		if (parentId != null && parentId.length() > 0) {
			// parent lives in another activity: open it there
			FragmentManager fm = controller.findFragmentManager(parentId);
			// When the parent's fragment manager belongs to another activity, the fragment
			// replaces that activity's content under the tag parentId:fragmentName and joins its
			// back stack under fragmentName, which removeFragment later pops by name. 0 is
			// returned because no pager layer was created.
			if (fm != null && !fm.equals(controller.getCurrentFragmentManager())) {
				Fragment frag = fm.getFragmentFactory().instantiate(getClass().getClassLoader(), fragmentName);
				frag.setArguments(args);
				FragmentTransaction t = fm.beginTransaction();
				t.replace(android.R.id.content, frag, parentId + ":" + fragmentName);
	            t.addToBackStack(fragmentName);
	            t.commit();
	            return 0;
			}
			
			// check if the given parent is still visible
			Fragment parentFragment = null;
			FragmentManager parentFragmentManager = MainController.getInstance().getCurrentFragmentManager();
			if (parentFragmentManager != null) {
				parentFragment = parentFragmentManager.findFragmentByTag(parentId);
			}
			
			// A parent found in the current manager gets the new fragment stacked on its page,
			// except file list and host connect fragments, which get a page of their own. For a
			// parent on page 2 the call becomes addPageAt(name, args, 2); a parent outside the
			// pager gives -1 and a new page.
			if ((parentFragment != null) && 
					(!fragmentName.equals(FileListFragment.class.getName())) && 
					(!fragmentName.equals(HostConnectFragment.class.getName()))) {
				if (parentFragment != null) {
					insertBeforePosition = pagerAdapter.getPositionOfFragment2(parentFragment); 
				}
			}
		}
		
		long lResult = -1;
		if (insertBeforePosition > -1) {
			lResult = openFragmentInStack(fragmentName, args, insertBeforePosition);
		} else {
			// the login fragment always goes to the first page
			lResult = openFragmentAt(
					fragmentName, args, 
					fragmentName.equalsIgnoreCase(
							LoginFragment.class.getName()) ? 0 : insertBeforePosition);
		}
		return lResult;	        
	}
		

	/** Disables the paste button if the copy/move target is not valid. */
	public void updatePasteButton()
	{				
		// Works only in paste-target mode; when the current fragment is not a file list,
		// paste-target mode is left altogether.
		if (!isFileManagerVisible())
			return;
		
		Fragment curFl = getCurrentFragment();
		if (curFl == null || curFl instanceof FileListFragment == false)
		{
			updateFileManagerMenu(null);
			return;
		}
		
		FileListFragment curFileListFragment = (FileListFragment) curFl;
		boolean canPaste = false;
		long targetHostId = curFileListFragment.getPanelId();
	    // The target is the current page's panel, in folder form. It qualifies when its path is
	    // known, its panel id is non-zero, it is not /mnt/, and it is not / unless the panel is
	    // the Files panel.
	    String targetPath = FileManager.toFolderPath(MainController.getIgnitionLib().fmGetPathOfPanel(targetHostId));
	    
	    // no paste into these targets
		if (targetPath != null
				&& (curFileListFragment.isFilesPanel() || !targetPath.equals("/"))
				&& !targetPath.equals("/mnt/") && targetHostId != 0) {
			canPaste = true;
		
			// media store paths accept no paste while files are selected
			if (MediaStoreFileSource.isMediaStorePath(targetPath)) {
				// The selection checked is that of the source panel fmPanelId, not the target's.
				FileListModel mdl = FileManager.getInstance().getPanelAdapter(fmPanelId);
				if (mdl != null) {
					LMIFile[] files = mdl.getSelectedArray();
					if (files != null && files.length != 0)
						canPaste = false;
				}
			} 
		
			// Verify move is in the right direction.
			if (canPaste && targetHostId == fmPanelId) {
				// If the destination and source are the same, then we can't paste.
				canPaste = !fmPath.equals(targetPath);
				
		    	// Within the same panel a paste also needs a different folder and a target outside
		    	// every selected item: with folder forms /a/b/ for an item and /a/b/c/ as target,
		    	// startsWith matches and paste is blocked. The loop stops at the first blocking
		    	// item.
		    	FileListModel model = FileManager.getInstance().getPanelAdapter(fmPanelId);
				if (model != null) {
					LMIFile[] files = model.getSelectedArray();
					int i = 0;
					while ((files != null) && (i < files.length) && canPaste) {
						LMIFile f = files[i];
						String pf = f.getFullPath();
						if (pf == null) {
							// An item without a full path is resolved by name through the model
							// before the check.
							pf = model.resolvePath(f.getName());
						}
						// no copy of a directory into itself
						canPaste = !targetPath.startsWith(FileManager.toFolderPath(pf));
						i++;
					}
				}
			}
		}
			        
		View pasteButton = bottomFmTarget.findViewById(R.id.bottom_fm_pastehere);
		pasteButton.setEnabled(canPaste);
	}

	/* Add a fragment to the stack */
	protected long openFragmentInStack(String frag, Bundle args, int pos) {
		// Returns the adapter's layer id, the value showPanelById accepts.
		return pagerAdapter.addPageAt(frag, args, pos);
	}

	/* Add a fragment as a page, at the given position if any */
	public long openFragmentAt(String frag, Bundle args, int pos) {
		long pid = -1;
		
		// A position of 0 or more inserts at that index; -1 appends through addPage2. Both
		// branches return the adapter's layer id.
		if (pos > -1) {
			pid = pagerAdapter.addPageAt(frag, args, pos);
		} 
		else {
			pid = pagerAdapter.addPage2(frag, args);
		}
		
		return pid;		
	}


	/**
	 * Changing the selected item goes through the bar's listener, onNavigationItemSelected, which
	 * stores the id and rebuilds the view.
	 */
	public void selectBottomNavItem(int menuId) {
		bottomNavigation.setSelectedItemId(menuId);
	}
	
	/**
	 * Refreshes by invalidating the whole options menu, at once or posted to the handler.
	 */
	public void requestMenuRefresh (Menu menu, boolean deferred) {
		invalidateMenu (deferred);
	}

	/** MainActivity specific retrieval */
	public MainActivityProxy getMainProxy() { 
		// Callers such as finishMainActivity and launchActivityForResult treat a null result as no
		// main activity.
		return MainController.getInstance().getMainActivity(); 
	}
	
	/**
	 * On page scroll, notify the current adapter as well so it could hide tabs which are currently being scrolled or not
	 */
	@Override
	public void onPageScrolled(int pos, float f, int pxs) {
		// check if ok to use pager
		if ((pagerAdapter == null) || (!isPagerVisible())) 
		{
			// Scroll events are ignored until the adapter exists and while the single-fragment
			// container covers the pager.
			return;
		}
		
		// notify pager adapter about scroll events		
		if ((pos == getCurrentPageIndex()) && (pxs == 0) ) 
		{
			// A zero pixel offset on the current page means the pager has settled there, so the
			// page regains focus and the swipe flag is cleared; any other position or offset
			// counts as a swipe in progress and takes focus away.
			pagerAdapter.notifyFocusReceivedLast(getCurrentPageIndex(), false, "MainPagerActivity.onPageScrolled("+pos+",0)");			
			pagerAdapter.setSwiped(false);
		} 
		else 
		{
			pagerAdapter.notifyFocusLostLast(getCurrentPageIndex(), false, "MainPagerActivity.onPageScrolled("+pos+","+pxs+")");
			pagerAdapter.setSwiped(true);						
		}
	}
	
	public int getCurrentPageIndex(){
		// -1 while the pager view does not exist yet.
		return (viewPager != null) ? viewPager.getCurrentItem() : -1;
	}
	
	/**
	 * Figure out which fragment the current view is on.
	 * @return the current fragment, if any.
	 */
	public Fragment getCurrentFragment()
	{
		Fragment curFrag = null;
		int position;
		
		// In pager mode the current fragment is the top layer of the current page: a page with 3
		// layers gives targetIndex 2 and that layer's tag.
		if (isPagerVisible()) {
		
			position = getCurrentPageIndex();
			if (position >= 0 && pagerAdapter != null)
			{
				int targetIndex = pagerAdapter.getLayerCount(position)-1;
			    String tag = pagerAdapter.getFragmentTag2(position, targetIndex);
			    
			    FragmentManager fm = MainController.getInstance().getFragmentManagerFromActivity();
			    if (fm != null) curFrag = fm.findFragmentByTag(tag);
			}
			
		} else {
			
			// In single-fragment mode the tag stored by updateBottomNavigation is looked up; the
			// result is null without a tag or a main proxy.
			if (currentFragmentTag != null) {
				FragmentActivity ma = getMainProxy();
				FragmentManager fm = (ma != null) ? ma.getSupportFragmentManager() : null;
				if (fm != null) {
					curFrag = fm.findFragmentByTag(currentFragmentTag); 	
				}
			}
			
		}
		
	    return curFrag;
	}

	@Override
	public void onPageScrollStateChanged(int pos) {
		// Receives the scroll state: dragging marks a swipe, settling and idle clear it.
		switch (pos) {
		case ViewPager.SCROLL_STATE_DRAGGING: pagerAdapter.setSwiped(true); break;
		case ViewPager.SCROLL_STATE_SETTLING:
		case ViewPager.SCROLL_STATE_IDLE: pagerAdapter.setSwiped(false); break;
		}
	}	
	
	public int getPageCount() {
		// Starts from the current page index, so with no pager the result is -1 and with no
		// adapter attached yet it is the current index; once an adapter is set it is the page
		// count.
		int count = getCurrentPageIndex();
		if (viewPager != null && viewPager.getAdapter() != null) {
			count = viewPager.getAdapter().getCount ();
		}
		return count;
	}

	@Override
	public void onPageSelected(int position) {
		LOG.info("onPageSelected( pos: " + position + " )", FileLogger.ZONE_T +FileLogger.ZONE_W);
		
		// Each page change refreshes the logout button, posted to the handler rather than run
		// inside the pager callback.
		scheduleLogoutUpdate();
	}
	
	/** Call from Activity */
	public int findPageForHost(long hostId) {
		// Returns the first page whose fragment is a file list for panel hostId, or -1 when none
		// matches or the adapter is missing.
		if (pagerAdapter != null) {
			int count = pagerAdapter.getCount();
			for (int i = 0; i < count; i++) {
				Fragment frag = pagerAdapter.getFragment(i, false);
				if (frag instanceof FileListFragment) {					
					if (((FileListFragment)frag).getPanelId() == hostId) {
						return i;
					}
				}
			}
		}
		
		return -1;
	}

	public Intent getLaunchIntent() {
        return launchIntent;
    }
    
	/** Finds the file list page whose selected host is 0. */
	public FileListFragment findHostFragment() {
		// for each fragment on stack
		int l = pagerAdapter.getCount();
		for (int i = 0; i < l; i++) {				
			FragmentInfo fi = pagerAdapter.getItemInfo2(i);
			
			// Pages are filtered by the fragment name in their info before the fragment itself is
			// fetched; a null fragment is skipped.
			if (FileListFragment.class.getName().equals(fi.getFragmentName())) {
				// get fragment
				Fragment f = getPagerAdapter().getFragment(i, false);
				if (f != null && f instanceof FileListFragment) {
					// get bundle
					Bundle b = f.getArguments();
					if (b != null) {
						Long selectedhost = -1L;
						try {
							// A missing selectedhost argument counts as 0 and matches; an
							// unparsable one keeps -1 and the search moves on. The first match
							// wins.
							String selectedhostString = b.getString ("selectedhost");
							if (selectedhostString != null) {
								selectedhost = Long.valueOf (selectedhostString);
							} else {
								selectedhost = (long)0;
							}
						} catch (NumberFormatException e) {
							// continue to see the next fragment
						}
						
						// check found?
						if (selectedhost == 0) {
							return (FileListFragment)f;
						}
					}
				}
			}
		}
		
		// nothing
		return null;
	}
	
	/**
	 * Null before initMainScreen and after onDestroy.
	 */
	public CustomFragmentPagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}
	
	/** 
	 * Returns the page index of the fragment with the given tag, or -1.
	 */
	public int getFragmentPageIndex(String tag) {
		int result = -1;
		
		// get pos by tag
		if ((tag != null) && (tag.length() > 0)) {
			Fragment find = null;
			FragmentManager fm = MainController.getInstance().getFragmentManagerFromActivity();
			if (fm != null)
				find = fm.findFragmentByTag(tag);
			if (find != null) 
				result = pagerAdapter.getPositionOfFragment2(find);						
		}
		
		return result;
	}
	
	public void showFirstPage() {
		showPageAnimated(0, false);
	}
	
	/** Checks whether a login or host list page other than the given fragment exists. */
	public boolean hasOtherLoginOrHostListPage(Fragment excluded) {
		boolean exists = false;
		CustomFragmentPagerAdapter adapter = getPagerAdapter();
		FragmentManager fm = MainController.getInstance().getFragmentManagerFromActivity();
		// for each fragment on stack
		if (adapter != null && fm != null) {
			// Pages are scanned first to last and each page's layers top to bottom, stopping at
			// the first login or host list fragment that is not excluded; a null excluded excludes
			// nothing.
			for (int i = 0; !exists && i < adapter.getCount(); i++) {
				int li = adapter.getLayerCount(i)-1;
				while (!exists && li >= 0) {
					Fragment f = fm.findFragmentByTag(adapter.getFragmentTag2(i,li));
					exists = !(excluded != null && f == excluded)
							&& (f instanceof LoginFragment || f instanceof HostListFragment);
					li--;
				}
			}
		}
		return exists;
	}
	
	/** 
	 * Removes a fragment tab.
	 */
	public boolean removeFragment(Fragment frag, boolean killedToRestore) {
		boolean removed = false;
		
		if (frag != null) {
			FragmentManager frgManager = null;
			MainController controller = MainController.getInstance();
			// The manager owning frag picks the mode: one other than the activity's own means the
			// fragment lives in another activity, while a null manager falls through to the pager
			// branch.
			frgManager = controller.getFragmentManagerOf(frag);
			removed = true;
			
			// external mode
			if ((frgManager != null) && (!frgManager.equals(controller.getFragmentManagerFromActivity()))) {				
				LOG.debug("Removing " + frag.getTag() + " fragment from external activity. FMPD", FileLogger.ZONE_V);

				// If the top back-stack entry is named after the fragment's class, as openFragment
				// names it, the stack is popped; otherwise the fragment is removed directly.
				// Either way the result stays true.
				if ((frgManager.getBackStackEntryCount() > 0) && (frgManager.getBackStackEntryAt(frgManager.getBackStackEntryCount()-1).getName().equals(frag.getClass().getName()))) {				
					frgManager.popBackStack();
				} else {
					FragmentTransaction ft = frgManager.beginTransaction();
					ft.remove(frag);
					ft.commit();
				}
			} else {
				LOG.debug("Removing " + frag.getTag() + ". FMPD", FileLogger.ZONE_V);
				
		    	// In the pager branch the result is what the adapter reports for the removal.
		    	removed = pagerAdapter.removeFragment2(frag);
		    	
				if ((frag instanceof HostListFragment ||
						frag instanceof LoginFragment)) {
					// Removing a login or host list page notifies the flows and passes on whether
					// it was killed to restore.
					MainFlows.Companion.onLoginPageRemoved(killedToRestore);
				}
				
				if (frag instanceof FileListFragment) {
					FileListFragment flf = (FileListFragment)frag;
					
					// A removed local file list is re-added unless the activity is finishing; a
					// removed Files panel is only logged.
					if ((flf.isLocalPanel() ||
							flf.isFilesPanel()) && !isFinishing()) {
						if (flf.isLocalPanel()) {
							LOG.debug("Local filelist removed. Trying to add a new one. FMPD", FileLogger.ZONE_V);
							MainFlows.Companion.addLocalFileListIfMissing();
						} else {
							LOG.debug("LMI Files filelist has just been removed. A new placeholder is required. FMPD", FileLogger.ZONE_V);
						}	
					}
				}
				
		    	// A removed QSR settings page is likewise re-added unless the activity is
		    	// finishing.
		    	if (frag instanceof QsrSettingsFragment && !isFinishing()) {
		    		MainFlows.Companion.addQsrSettingsIfMissing();		    				    	
				}
			}
		}
		
		return removed;
	}	
	
	public boolean removeFragmentByTag(String tag, boolean killedToRestore) {
		MainController controller = MainController.getInstance();
		
		FragmentManager fm = controller.getFragmentManagerFromActivity();
		// A missing manager or tag passes null on, and removeFragment then returns false.
		Fragment targetFrag = (fm != null) ? fm.findFragmentByTag(tag) : null; 
		return removeFragment(targetFrag, killedToRestore);
	}
	
	@Override
	public boolean onPrepareOptionsMenu2(Menu menu) {
		boolean ok = true;
		LOG.debug("onPrepareOptionsMenu()", FileLogger.ZONE_U + FileLogger.ZONE_W);

		// set actionbar actions
		ActionBar actionBar = getMainProxy().getSupportActionBar();
		// Home shows the app icon; whether it stays enabled is settled at the end from the current
		// page.
		actionBar.setHomeAsUpIndicator(R.drawable.icon_for_actionbar);
		actionBar.setHomeButtonEnabled(true);		
		
		if (menu != null)
		{			
			MenuItem debugConfMenuItem = menu.findItem(R.id.menuitem_debugconf);
			
			if (debugConfMenuItem != null)
			{
				debugConfMenuItem.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(386));
				// The debug configuration item is visible only while debug logging is on.
				if (FileLogger.isDebugEnabled())
					debugConfMenuItem.setVisible(true);
				else
					debugConfMenuItem.setVisible(false);
			}
			
			// the transfers item is visible only if there are transfers
			MenuItem viewTransfersMenuItem = menu.findItem(R.id.menuitem_file_transfers);
			if (viewTransfersMenuItem != null) {
				viewTransfersMenuItem.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(16));
				boolean transfersAvail = (FileManager.getInstance().getTransferCount() > 0);
				viewTransfersMenuItem.setVisible (transfersAvail);
				
				// update icon state
				boolean hasError = FileManager.getInstance().hasFailedTransfers();
				// Failed transfers get the error icon for the current menu style; without failures
				// the action-bar style gets an animated icon and the older style a static one.
				int i = -1;
				if (hasError) {
					i = MainController.isActionBarMenu() ? R.drawable.ic_menu_transfer_fail : R.drawable.gingerbread_menu_filetransfers_error;
					viewTransfersMenuItem.setIcon(i);
				} else {
					if (MainController.isActionBarMenu()) {
						// animation
				        Drawable d = viewTransfersMenuItem.getIcon(); 
				        // An animated icon already on the item is reused, so repeated prepares do
				        // not restart it; a missing or other icon is replaced by a freshly loaded
				        // one, which is started when not running.
				        AnimatedVectorDrawable animatedIcon = (d == null || !(d instanceof AnimatedVectorDrawable)) ? (AnimatedVectorDrawable)getMainProxy().getDrawable(R.drawable.ic_menu_transfer_animated) : (AnimatedVectorDrawable)d;
			            viewTransfersMenuItem.setIcon(animatedIcon);
			            if (!animatedIcon.isRunning())
			            	animatedIcon.start();
					} else {
						// normal
						i = R.drawable.gingerbread_menu_filetransfers;
						viewTransfersMenuItem.setIcon(i);
					}
				}
			}
		}
		
		// Runs only while the controller holds a main activity and overrides the enable set above:
		// on page 0 the home button ends up disabled.
		if (MainController.getInstance().getMainActivity() != null)
		{
			// home button only away from the first page
			actionBar.setHomeButtonEnabled(viewPager.getCurrentItem() != 0);
		}		
		
		// Always true, so the menu is shown.
		return ok;
	}
	
	@Override
	public boolean onCreateOptionsMenu2(Menu menu) {
		boolean ok = true;
		LOG.info("onCreateOptionsMenu()", FileLogger.ZONE_U + FileLogger.ZONE_W);				
		
		// The menu resource depends on the action-bar style; MainController then adjusts the
		// inflated items.
		if (MainController.isActionBarMenu())
			getMainProxy().getMenuInflater().inflate(R.menu.generalmenu_actionbar, menu);
		else
			getMainProxy().getMenuInflater().inflate(R.menu.generalmenu, menu);
		
		MainController.updateMenuActions(menu);
				
		return ok;		
	}
	
	@Override
	public void onDestroy() {
		lastPauseTime = System.currentTimeMillis();
		
		// let the login fragment on the first page handle its closing
		String firstTag = pagerAdapter.getFragmentTag2(0, 0);
		// Before the adapter is released, a login fragment in layer 0 of page 0 is told to stop
		// loading.
		if (firstTag != null) {
			FragmentManager fm = MainController.getInstance().getFragmentManagerFromActivity();
			Fragment first = (fm != null) ? fm.findFragmentByTag(firstTag) : null;
			if (first != null && first instanceof LoginFragment) {
				((LoginFragment) first).stopLoading2();
			}
		}
		pagerAdapter.release();
		// Released and dropped; a later instance builds its own in initMainScreen.
		pagerAdapter = null;
		
		// The CLSForceCaptcha preference is reset to false on every destroy.
		MainController.getInstance().setPreference("CLSForceCaptcha", Boolean.FALSE);
		
		// The instance hash is recorded in the handler and captured for the delayed check below.
		final int hash = this.hashCode();
		if (getHandler() instanceof MainTaskHandler) {
			((MainTaskHandler) getHandler()).setControllerHash(hash);	
		} else {
			LOG.error("Unexpected handler used!", FileLogger.ZONE_T);
		}
		
		// Taken now: the awaiting state at destroy time decides the delayed check, not the state
		// 3.5 seconds later.
		final boolean needSet2Null = !isExpectingResult();
		new Thread() {
			@Override
			public void run() {
				try {
					// After 3500 ms the controller's screen and this handler are cleared only if
					// the controller still points to this instance (same hash) and no result was
					// awaited; a recreated instance or a pending result leaves them in place.
					sleep(3500);
				} catch (Exception e) {
					
				}
				MainActivityImpl a = MainController.getInstance().getCurrentScreenController();
				if ((a != null) && (a.hashCode() == hash) && needSet2Null) {
					LOG.info("MainController has the old activity, need to be null.", FileLogger.ZONE_T);
					MainController.getInstance().setScreen(null);
					setHandler(null);
				} else {
					LOG.debug("MainController has a new activity or we are waiting for result (eg. from RC), no need to set to null. Will be recreated. We hope...", FileLogger.ZONE_T);
				}
			}
		}.start();
		
		// clean up the sub-tasks of a finishing session
		MainFlows.Companion.disconnect(false, true, "MAImpl.onDestroy()");
		
		// The base teardown runs last, after the finishing session's sub-tasks have been
		// disconnected.
		super.onDestroy();
	}
	
	public boolean isFileManagerVisible() {
		// Paste-target mode is identified solely by this bar's visibility.
		return bottomFmTarget.getVisibility() == View.VISIBLE;
	}
	
	public boolean isPagerVisible() {
		// False while the container does not exist, so callers treat the pager as unavailable
		// before initMainScreen.
		return (singleFragmentContainer != null) && (singleFragmentContainer.getVisibility() != View.VISIBLE);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		boolean consumed = true;
		boolean ok = false;
		
		try {
			// The camera key opens a fixed external camera component and is consumed; an exception
			// from the launch is reported and false is returned.
			if (keyCode == KeyEvent.KEYCODE_CAMERA) {
				// open the camera
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setComponent(new ComponentName("com.motorola.Camera", "com.motorola.Camera.Camera"));
				getMainProxy().startActivity(intent);
				return consumed;
			}
			
			Fragment frag = getCurrentFragment();
			
			// The current fragment sees the key first, as a View or Dialog key listener, with a
			// null view or dialog argument.
			if ((frag != null) && (frag instanceof View.OnKeyListener)) {
				// Dispatch key events for cancel / etc
				ok = ((View.OnKeyListener) frag).onKey(null/*not used*/, keyCode, event);
				
			} else if ((frag != null) && (frag instanceof DialogInterface.OnKeyListener)) {
				// Dispatch key events for dialog cancel / etc
				ok = ((DialogInterface.OnKeyListener) frag).onKey(null/*not used*/, keyCode, event);
			}
			
			// onBackPressed 
			if (!ok && (keyCode == KeyEvent.KEYCODE_BACK)) {
				// An unhandled back leaves paste-target mode when it is on, and counts as
				// consumed.
				if (isFileManagerVisible()) {
					updateFileManagerMenu(null);
				
				} else {
					TrackedFragment.trackLeave(frag);
					
					// go back to the first navigation item
					if (selectedNavItem != R.id.bottom_nav_computers_or_login) {
						// Back on any other tab returns to the first nav item.
						selectBottomNavItem(R.id.bottom_nav_computers_or_login);
						ok = true;
					} 
					
					// back the stack down 
					else if (frag instanceof LoginFragment) {
						ok = ((LoginFragment)frag).onKey(null, keyCode, event);
					}
					
					// nothing handled it: ask for exit
					if (!ok) {
						// When nothing handled back, exit is confirmed or the activity finished;
						// consumed stays true, so an unhandled back does not reach the base class.
						confirmExit();						
					} else {
						consumed = ok;
					}
				}
			} else {
				// For other keys the fragment's answer decides; unhandled ones go on to the base
				// class.
				consumed = ok;
			}
			
			if (consumed) return consumed;
			
		} catch (Exception e) {
			// A failure during dispatch is reported and the fragment's answer so far is returned.
			CrashReporter.reportCrash(e);
			return ok;
		}
		
		try {
			return super.onKeyUp(keyCode, event);
		} catch (Exception e) {
			// If the base class throws, the failure is reported and false is returned, since
			// consumed is false at this point.
			CrashReporter.reportCrash(e);
		}
		
		// super did not react
		return consumed;
		
	}	

	/**
	 * Use to check if this activity is currently waiting for an
	 * activity result to arrive.
	 */
	public boolean isExpectingResult() {
		return expectingResult;
	}

	public boolean hasWindowFocus () {
		synchronized (this) {
			return windowFocused;
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// The new intent is kept for getLaunchIntent and the pager returns to page 0 through the
		// posted UI switch.
		launchIntent = intent;
		showPage(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        LOG.info("onOptionsItemSelected: "+item.toString(), FileLogger.ZONE_U + FileLogger.ZONE_W);
        
        switch (item.getItemId()) {
        	    	
	    	case R.id.menuitem_file_transfers :        		
	        {	
	        	Intent intent = new Intent(getMainProxy(), TransfersActivity.class);
	        	getMainProxy().startActivity (intent);
	        	break;
	        }     	
        	   	      
	    	case R.id.menuitem_debugconf :
	    	{
	    		// Debug configuration starts with request code 0, which has no case of its own, so
	    		// its result goes through the result-code switch in handleActivityResult.
	    		launchActivityForResult(DebugConfigurationProxy.class, 0);
	    		break;
	    	}

	    	case android.R.id.home: {
	    		showPageAnimated(0, true);
	    		break;
	    	}
	    		
	        default:
	        	// Unknown items go to the base class; handled ones return true.
	        	return super.onOptionsItemSelected(item);
        }	

        return true;
	}
	
	/*---------------------------------------------------------*/
	/** Handles the activity results of the main activity. */
	public void handleActivityResult(int reqCode, int resCode, Intent data) {
		LOG.debug("onActivityResult()", FileLogger.ZONE_U);
		
		// need to reset UI state because activity is not
		// waiting for result any time after result arrived
		setAwaitingResult(false);
		
		switch (reqCode) {
			case 1010:
				break;

			// back from the management dashboard (BGAActivity, opened above for tracking type 4),
			// with 2421 after a reboot or shut down: the computer list is already shown and the
			// session stays, as on the remote-control screen
			case 8473:
				break;
					
			// change the directory of the host's file list to the picked one
			case 1011: {
				// Only a successful pick changes directory, and only when a file list page with
				// selected host 0 exists; the picked URI string becomes the new directory, and the
				// one-element array is an output slot that is not read here.
				if (resCode == Activity.RESULT_OK) {
			        FileListFragment fr = findHostFragment();
					if (fr != null) {		
						String fileLink = data.getData().toString();
						String[] result = new String[1];
						MainController.getIgnitionLib().fmChangeDirectory(fr.getPanelId(), fileLink, result);
					}
				}
				break; 
			}
			
			case 2324: {
				if (resCode == Activity.RESULT_OK) {
					// The tracking type index picks the follow-up; any index other than 1, 2 or 4,
					// including the default -1, does nothing.
					int i = data.getIntExtra("trackingTypeIndex", -1);
					switch (i) {
						case 1:
							if (data.hasExtra("ConnectURL"))
							{
								// Before logging in through a connect URL, all WebView cookies are
								// removed and flushed, so the login starts without earlier web
								// cookies.
								CookieManager cookieManager = CookieManager.getInstance();
								cookieManager.removeAllCookies(null);
								cookieManager.flush();
								
								MainFlows.Companion.loginWithConnectUrl(getMainProxy(), data.getExtras());
							}
							else
							{
								Bundle bundle = data.getExtras();
								// Without a connect URL, the returned extras become the host login
								// arguments with the host list tag as parent.
								bundle.putString("parentFragmentTag", "FragmentHostList");
								MainFlows.Companion.openHostLogin(bundle);
							}
							break;
						case 2:
							MainFlows.Companion.setTrackingExtras(data.getExtras());
							MainFlows.Companion.startTrackedLogin();
							break;
						case 4:
							Intent intent = new Intent(getMainProxy(), BGAActivity.class);
							// The selected host id is forwarded, -1 when absent, and the result
							// returns as request 8473.
							intent.putExtra ("selectedhost", data.getLongExtra("selectedhost", -1L));
							getMainProxy().startActivityForResult (intent, 8473);
							break;
					}						
				}
				break;
			}
			
			// result for a queued request
			case 24385: {
				if (resultQueue != null) {
					// The result code goes to whatever waits on the queue, and the queue is
					// dropped so a later result cannot signal it again.
					MainController.getInstance().signalDialog(resultQueue, new Integer(resCode));
					resultQueue = null;
				}
				break;
			}
			
			default: {
				// Requests without a case of their own, request 0 from debug configuration among
				// them, are dispatched by result code.
				switch (resCode) {	

					case 1000: {	
						// ask exit?
						confirmExit();
						break;				
					}
					
					case 1001: {
						// A rating is offered only after a session that used HD and spent more
						// than 15000 ms, i.e. 15 seconds, in remote control; 14000 ms does not
						// qualify.
						if ((LMITrackHelper.hdWasUsedLastTime)&&(LMITrackHelper.timeSpentInRcLastTime > 15000L)) {
							// ask for rating
							FeedbackUtil.offerRating(getMainProxy());
						}						
						else {
							LOG.debug("Session did not used HD color quality or did not last more than 15 seconds. Not counted into rating offer limits. (Rating)", FileLogger.ZONE_T);
						}
						break;
					}
					
					// restart
					case 1002: {
						AlertDialog.Builder b = new AlertDialog.Builder(getMainProxy(), R.style.LMIAlertDialogTheme);
						b.setTitle("App restart");
						b.setMessage("New CLS URL setting detected. " +
								"You should restart the app !");
						b.setPositiveButton("Restart" , new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Restart finishes the main activity.
								getMainProxy().finish();
							}
						});
						b.setNegativeButton("Don't", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// reset the session if cls url changed only
								Bundle resultBundle = (data != null) ? data.getExtras() : null;
								// Declining resets the session only when the returned extras hold
								// one of the two debug URL keys; other changes keep it.
								if ((resultBundle != null) && 
										(resultBundle.containsKey("DebugCLSApiURL") ||
												resultBundle.containsKey("DebugCLSConnectionURL"))) {
									SiteConnectionController c = MainController.getInstance().getConnectionController(false);
									if (c != null) 
										c.invalidate();
									
									// The current connection is invalidated, all connections are
									// reset, then the user is disconnected.
									SiteConnectionController.resetAll();
																							
									// logout the user, show current page
									MainFlows.Companion.disconnect(false, false, "Debug conf. changed.");
								}
							}
						});
						b.create().show();
						break;
					}
					
					// handle unknown activity return states 
					default: {	
						// Unknown result codes disconnect unless pending feedback was handled or
						// the result is already marked handled; the feedback check runs first and
						// short-circuits the second.
						if (!FeedbackUtil.handlePendingFeedback(getMainProxy()) && !isResultHandled()) { 
							MainFlows.Companion.disconnect(false, false, "MAImpl.onActivityResult()");
						}
						
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Initializing main screen.
	 */
	public void initMainScreen(FragmentHolderActivity activity, Bundle savedInstanceState) {		
		// Must run before the other methods: it registers the screen with the controller and
		// builds every view and the adapter they use.
		super.reset(activity, savedInstanceState);						
		
		MainController controller = MainController.getInstance();
		controller.setScreen(activity);
		
 		// With the appLock preference set, FLAG_SECURE keeps the window out of screenshots and
 		// non-secure displays.
 		boolean hideAppContent = (Boolean)controller.getPreferenceOr("appLock", Boolean.FALSE);
 		if (hideAppContent) {
 			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
 		} 
 		
 		// The QSR edition runs without an action bar.
 		if (DeviceInfo.isQsrEdition()) {
	        ActionBar actionBar = activity.getSupportActionBar();
	        actionBar.hide();
 		}
 		
		// choose activity layout file
		activity.setContentView(R.layout.screen_main);
		mainLayout = (ViewGroup) activity.findViewById(R.id.mainLayout);

		// init bottom navigation
		bottomNavigation = (BottomNavigationView)mainLayout.findViewById(R.id.bottomNavigation);
		// All three bottom bars share this listener; onNavigationItemSelected tells them apart by
		// item id.
		bottomNavigation.setOnNavigationItemSelectedListener(this);
		updateAlertsMenuItem();

		// init file manager commands
		bottomFmCommands = (BottomNavigationView)mainLayout.findViewById(R.id.bottomFMCommands);
		bottomFmCommands.setOnNavigationItemSelectedListener(this);
		
		// init file manager target
		bottomFmTarget = (BottomNavigationView)mainLayout.findViewById(R.id.bottomFMTarget);
		bottomFmTarget.setOnNavigationItemSelectedListener(this);
		
		// init single fragment container
		singleFragmentContainer = (FrameLayout) mainLayout.findViewById(R.id.singleFragmentContainer);	
		
		LOG.info("onCreate() pid: " + android.os.Process.myPid(), FileLogger.ZONE_U);
				
		 // needs to do the tricky native cleanup?
		boolean performAppInitialisation = false;
		// A null bundle means a fresh start, which also runs app initialisation; a restored bundle
		// with KEY_RECREATE set requests native cleanup, and the key is reset to false in the
		// bundle.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean(KEY_RECREATE)) {
				needsNativeCleanup = true;
				savedInstanceState.putBoolean(KEY_RECREATE, false);
			}
		} else {
			performAppInitialisation = true;
		}
		
		// cleanup native interface if required
		cleanupNativeIfRequired();
		
		// startup application				
		if (performAppInitialisation) {										
			// init the controllers
			controller.initControllers();
			
			controller.resetCounters();

			// init createInstance
			CookieSyncManager.createInstance(getMainProxy().getApplicationContext());

			// clean old settings
			new CleanupRunnable().run();
		}
		
		// First-start preparation and CPU logging run only on a fresh start, after controllers are
		// initialised, counters reset, cookie sync set up and old settings cleaned.
		if (performAppInitialisation) {
			MainController.getInstance().prepareFirstStart();
			logCpuInfo ();
		}
		
		viewPager = (CustomViewPager) activity.findViewById(R.id.viewPager);
	    viewPager.setOnPageChangeListener(this);
		// Keeps up to 10 pages on each side of the current one alive, so switching among open
		// pages does not recreate their fragments.
		viewPager.setOffscreenPageLimit(10);
		viewPager.setAnimationCacheEnabled(true);
		
		// The tab strip follows the pager's pages and selection.
		TabLayout navigator = (TabLayout) activity.findViewById(R.id.tabLayoutInViewPager);
		
		// bind the pager to tab layout!
		navigator.setupWithViewPager(viewPager);
		
		pagerAdapter = new CustomFragmentPagerAdapter(activity);

		// set the adapter from main activity 
	    getHandler().post(new Runnable(){
	    	@Override
	        public void run(){
			    // Attached from a posted runnable, so until the handler runs it the pager has no
			    // adapter and getPageCount falls back to the current index.
			    viewPager.setAdapter(pagerAdapter);
	        }
	    });
	    
	    // have launch intent?
	    launchIntent = getMainProxy().getIntent();
	}
	
	@Override
	public void onPause2() {
		if (FileLogger.isDebugEnabled()) LOG.info("onPause()", FileLogger.ZONE_U);
		super.onPause2();
	}
		
	public void handleWindowFocusChanged(boolean focus) {
		// Focus changes reach the current page's top layer only in pager mode; the focus flag is
		// updated in every case.
		if ((pagerAdapter != null) && (isPagerVisible())) {
			int currentItem = getCurrentPageIndex();
			if (focus) {
				pagerAdapter.notifyFocusReceivedLast(currentItem, false, "MainPagerActivity.onWindowFocusChanged("+focus+")");
			} else {
				pagerAdapter.notifyFocusLostLast(currentItem, false, "MainPagerActivity.onWindowFocusChanged("+focus+")");
			}
		}
		setWindowFocused(focus);
	}

	/**
	 * Restores the awaiting flag saved in onSaveInstanceState; a fresh start sets it to false.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState, FragmentActivity fragmentActivity) {
		super.onPostCreate(savedInstanceState, fragmentActivity);
		
		// restore expecting result state
		setAwaitingResult((savedInstanceState != null) ? savedInstanceState.getBoolean(KEY_EXPECTING_RESULT) : false);		
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
	    // Returning true for every item, file-manager commands included, leaves the tapped item
	    // shown as selected.
	    switch (menuItem.getItemId()) {
	    	case R.id.bottom_fm_delete:
	    	case R.id.bottom_fm_move:
	    	case R.id.bottom_fm_copy:
	    	case R.id.bottom_fm_share:
	        	// Delete, move, copy and share run on the current file list; any other current
	        	// fragment ignores them.
	        	Fragment curFl = getCurrentFragment();
	        	if (curFl != null && curFl instanceof FileListFragment) 
	        		((FileListFragment) curFl).runCommand(menuItem.getItemId());
	        	break;
	    	// Paste leaves paste-target mode first, then copies or moves the source selection from
	    	// the stored panel and folder into the current file list's folder, using the stored
	    	// mode.
	    	case R.id.bottom_fm_pastehere:
	    		updateFileManagerMenu(null);
	    		
	        	curFl = getCurrentFragment();
	    		if (curFl != null && curFl instanceof FileListFragment) {
	    			long targetHostId = ((FileListFragment)curFl).getPanelId();
	    			String targetPath = FileManager.toFolderPath(MainController.getIgnitionLib().fmGetPathOfPanel(targetHostId));
	    			if (targetPath != null) {
	    				FileListModel mdl = FileManager.getInstance().getPanelAdapter(fmPanelId);
	    		    	FileManager.getInstance().createCopyMoveTransfer(fmMode, fmPanelId, fmPath, mdl.getSelectedNames(), targetHostId, targetPath);
	    			}
	    		}
	    		break;
	    	case R.id.bottom_fm_cancel:
	    		updateFileManagerMenu(null);
	    		break;
	    	default:
	    		// Every other item is a main tab. Leaving file manager mode is skipped only for
	    		// files, the tab of the file pages where a copy or move is pasted.
	    		selectedNavItem = menuItem.getItemId();
	    		if (selectedNavItem != R.id.bottom_nav_files) {
	    			updateFileManagerMenu(null);
	    		}
	    		// Rebuilds the shown fragment for the newly stored tab.
	    		updateBottomNavigation (); 
	    		break;
	    }
	    return true;
	}
		
	public boolean hasHostListPage() {
		boolean exists = false;
		CustomFragmentPagerAdapter adapter = getPagerAdapter();
		FragmentManager fm = MainController.getInstance().getFragmentManagerFromActivity();
		// for each fragment on stack
		if (adapter != null && fm != null) {
			// Outside QSR the host list lives in pager pages and every layer is searched; in QSR
			// it is the single fragment tagged FragmentHostList.
			if (!DeviceInfo.isQsrEdition()) {
				int l = adapter.getCount();
				for (int i = 0; !exists && i < l; i++) {				
					int li = adapter.getLayerCount(i)-1;
					while (!exists && li >= 0) {
						Fragment f = fm.findFragmentByTag(adapter.getFragmentTag2(i,li));
						if (f instanceof HostListFragment) { 
							exists = true;
						}
						li--;
					}
				}
			} else {
				Fragment f = fm.findFragmentByTag("FragmentHostList");
				exists = f != null;
			}
		}
		return exists;
	}
	
	/** Counts the pages that hold a host connection (host connect or host file list). */
	public int getOpenConnectionCount() {
		int count = 0;
		CustomFragmentPagerAdapter adapter = getPagerAdapter();
		FragmentManager fm = MainController.getInstance().getFragmentManagerFromActivity();
		if (adapter != null && fm != null) {
			// Counts pages, not fragments: a page counts once if any layer is a host connect or a
			// file list that is neither local nor Files. Pages holding a local list, a host
			// connect, and such a file list give 2.
			int l = adapter.getCount();
			for (int i = 0; i < l; i++) {
				boolean found = false;
				int li = adapter.getLayerCount(i)-1;
				while (!found && li >= 0) {
					Fragment f = fm.findFragmentByTag(adapter.getFragmentTag2(i,li));
					found = f instanceof HostConnectFragment
							|| (f instanceof FileListFragment && !((FileListFragment) f).isLocalPanel() && !((FileListFragment) f).isFilesPanel());
					li--;
				}
				if (found) {
					count++;
				}
			}
		}
		return count;
	}

	/** Checks whether the page holding the given fragment is a host or cloud (Files) page. */
	public boolean isHostOrCloudPage(Fragment fragment) {
		boolean result = false;
		FragmentManager fm = MainController.getInstance().getFragmentManagerFromActivity();
		// Unlike getOpenConnectionCount, a Files panel counts here; local file lists and other
		// fragments do not. A fragment outside the pager gives false.
		int page = (pagerAdapter != null && fragment != null) ? pagerAdapter.getPositionOfFragment2(fragment) : -1;
		if (page >= 0 && fm != null) {
			int li = pagerAdapter.getLayerCount(page)-1;
			while (!result && li >= 0) {
				Fragment f = fm.findFragmentByTag(pagerAdapter.getFragmentTag2(page,li));
				result = f instanceof HostConnectFragment
						|| (f instanceof FileListFragment && !((FileListFragment) f).isLocalPanel());
				li--;
			}
		}
		return result;
	}

	/** True while the unlock screen (app lock) covers the main screen. */
	public boolean isLocked() {
		// Reports the overlay state kept by the base class.
		return isOverlayShown();
	}

	/** Opens the account web site's main page in the browser. */
	public static void showMainPage(Context context) {
		SiteConnectionController conn = MainController.getInstance().getConnectionController(false);
		String url = (conn != null) ? conn.getSiteUrl() : null;
		if (context != null && url != null && url.length() > 0) {
			if (!url.startsWith("http")) {
				url = "https://" + url;
			}
			context.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
		}
	}

	public boolean hasSelectedHostPage() {
		boolean exists = false;
		// for each fragment on stack
		int l = pagerAdapter.getCount();
		for (int i = 0; !exists && i < l; i++) {				
			FragmentInfo fi = pagerAdapter.getItemInfo2(i);
			if (FileListFragment.class.getName().equals(fi.getFragmentName())) {
				Long selectedhost = -1L;
				Bundle b = fi.getArguments();
				// The argument may be a serialized Host, whose hostId is used, or a plain string;
				// a failing cast is ignored and the string form tried. Unlike findHostFragment, a
				// missing key counts as -1, so only an explicit 0 matches.
				if (b != null && b.containsKey("selectedhost")) {
					String selectedhostString = null;
					try {
						Host selectedhostH = (Host)b.getSerializable("selectedhost");
						if (selectedhostH != null) {
							selectedhostString = selectedhostH.hostId;
						}
					} catch (Exception e) {}
					if (selectedhostString == null) { // when passing a string we get null
						selectedhostString = b.getString ("selectedhost");
					}
					if (selectedhostString != null) {
						try {
							selectedhost = Long.valueOf (selectedhostString);
						} catch (Exception e) {
							selectedhost = -1L;
						}
					}
				}
				if (selectedhost == 0) {
					exists = true;
				}
			}
		}
		return exists;
	}

	/**
	 * Searches every layer of every page for a QSR settings fragment and stops at the first.
	 */
	public boolean hasQsrSettingsPage() {
		boolean exists = false;
		CustomFragmentPagerAdapter adapter = getPagerAdapter();
		FragmentManager fm = MainController.getInstance().getFragmentManagerFromActivity();
		// for each fragment on stack
		if (adapter != null && fm != null) {
			int l = adapter.getCount();
			for (int i = 0; !exists && i < l; i++) {				
				int li = adapter.getLayerCount(i)-1;
				while (!exists && li >= 0) {
					Fragment f = fm.findFragmentByTag(adapter.getFragmentTag2(i,li));
					if (f instanceof QsrSettingsFragment) { 
						exists = true;
					}
					li--;
				}
			}
		}
		return exists;
	}

	public void invalidateMenu(boolean deferred) {
		// The immediate form needs the main proxy now; the deferred form posts the call and reads
		// the proxy when it runs.
		if (!deferred) {
			getMainProxy().invalidateOptionsMenu();
		} else {
			handler.post(new Runnable () {
				@Override
				public void run() {
					getMainProxy().invalidateOptionsMenu();
				}
			});
		}
	}
}
