/*
 * Hosts fragment screens on top of OrientedActivity and forwards its Activity callbacks to a
 * BaseActivityImpl, which getScreen creates on first use if setImpl was not called. For input
 * hooks the impl goes first, and super runs only when the impl returns false. For the menu hooks
 * the impl's answer is returned as is. Each onCreate and onResume makes this activity the
 * MainController's screen. Between onResume and onPause, a FragmentStateHolder wrapping the
 * support fragment manager is registered with the controller. Static helpers set the custom action
 * bar's titles and open the cloud root page through MainFlows.
 */
package com.mivilin.ignition.android.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.controller.MainController;
import app.controller.MainFlows;
import app.crash.CrashReporter;
import app.debugconfig.FragmentStateHolder;
import app.debugconfig.ScreenProvider;
import app.dialog.TitledItem;
import app.hosts.FragmentInfo;

import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.model.Host;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

public class FragmentHolderActivity extends OrientedActivity implements
		ScreenProvider {

	BaseActivityImpl mImpl;

	private boolean customActionBar;
	private static FileLogger.TagLogger LOG2 = FileLogger
			.createTagLogger("FragmentHolderAppCompatActivityWithImpl");

	/**
	 * Exists only between onResume and onPause; onPause unregisters it, drops its fragment manager
	 * and sets it to null.
	 */
	FragmentStateHolder bridge;

	public FragmentHolderActivity() {
		customActionBar = false;
	}

	/**
	 * Helper method to set action bar's main/sub title
	 */
	public static void setActionBarTitles(FragmentActivity activity, String mainTitle, String subTitle) {
		if (activity != null) {
			ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
			if (ab != null) {
				View customView = ab.getCustomView();
				if (customView != null) {
					if (mainTitle == null) {
						customView.findViewById(R.id.ab).setVisibility(View.GONE);
					}
					else {
						customView.findViewById(R.id.ab).setVisibility(View.VISIBLE);
						((TextView) customView.findViewById(R.id.ab_title)).setText(
								mainTitle);
						if (subTitle != null) {
							customView.findViewById(R.id.ab_subtitle).setVisibility(View.VISIBLE);
							((TextView) customView.findViewById(R.id.ab_subtitle)).setText(
									subTitle);
						} else {
							customView.findViewById(R.id.ab_subtitle).setVisibility(View.GONE);
						}
					}
				}
			}
			// Runs whenever the activity is not null, even when no title changed, so the options
			// menu is rebuilt.
			activity.invalidateOptionsMenu();
		}
	}

	/**
	 * A null item hides the title group, since both titles become null.
	 */
	public static void updateActionBar(FragmentActivity activity, TitledItem ti) {
		setActionBarTitles(
				activity,
				ti != null ? ti.getTitle() : null,
				ti != null ? ti.getSubtitle() : null);
	}


	/**
	 * Opens the "Files" cloud root as a page of the main screen (424, not turned to): its
	 * HostConnectFragment for the cloud root host (id -2), titled with the given text, logs in to
	 * Files when the page is shown and the Files panel takes its place. Nothing opens while a page
	 * holds either of them.
	 */
	public static void openFiles(FragmentActivity activity, String title, Bundle extras) {
		MainActivityImpl main = MainController.getInstance().getCurrentScreenController();
		if (activity != null && main != null) {
			for (int i = 0; i < main.getPageCount(); i++) {
				FragmentInfo page = main.getPagerAdapter().getItemInfo2(i);
				Bundle args = page != null ? page.getArguments() : null;
				Object host = args != null ? args.get("selectedhost") : null;
				// && binds tighter than ||, so this reads as (args holds an FMFilesParams) or
				// (host is a Host with id -2). host is null whenever args is null, so the second
				// half needs no args check of its own.
				if (args != null && args.get("fm_params") instanceof FMFilesParams || host instanceof Host && ((Host) host).getHostId() == -2L) {
					return;
				}
			}
			Host cloudRoot = new Host();
			cloudRoot.setHostId("-2");
			cloudRoot.setHostDescriptionAndName(title);
			// Copying the extras keeps the caller's Bundle free of the keys added below.
			Bundle args = extras != null ? new Bundle(extras) : new Bundle();
			args.putSerializable("selectedhost", cloudRoot);
			args.putBoolean("performJump", false);
			MainFlows.Companion.openHostPage(args);
		}
	}


	// region Overrides

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes this activity the controller's screen; onResume does it again, so the most
		// recently resumed holder is the one registered.
		registerWithManager();
		setTheme(R.style.Theme_MiviLin);
		// Called only for its side effect; the instance is not kept here.
		MainController.getInstance();

		applyCustomActionBar();
	}


	/**
	 * Sets up the custom action bar layout.
	 */
	private void applyCustomActionBar() {
		configureActionBar(customActionBar);
	}

	private void configureActionBar(boolean enabled) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			// The first call turns on the custom view flag; the second clears the title flag and
			// leaves the other options as they are.
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
			ab.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
			ab.setCustomView(R.layout.custom_actionbar);
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayHomeAsUpEnabled(enabled);
			ab.setElevation(0);

			// With the up arrow shown, the toolbar's start insets are zeroed so the custom view
			// begins right after the arrow.
			if (enabled) {
				ViewGroup container = findViewById(R.id.action_bar);
				if (container != null && container instanceof Toolbar) {
					Toolbar toolbar = (Toolbar) container;
					toolbar.setContentInsetsAbsolute(0, toolbar.getContentInsetRight());
					toolbar.setContentInsetStartWithNavigation(0);
				}
			}
		}
	}


	@Override
	public BaseActivityImpl getScreen() {
		// The fallback means every callback below finds an impl, even when setImpl was never
		// called.
		if (mImpl == null) {
			LOG2.warning("Creating BaseActivityImpl by default.", FileLogger.ZONE_U);
			mImpl = new BaseActivityImpl();
		}
		return mImpl;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		if (getScreen() != null) {
			ret = getScreen().dispatchKeyEvent(event);
		}
		// Example: BaseActivityImpl returns false, so the event goes on to super; an impl that
		// returns true consumes it.
		return !ret ? super.dispatchKeyEvent(event) : ret;
	}

	@Override
	public void finish() {
		if (getScreen() != null) {
			// Marks the impl as finishing before super.finish, so its isFinishing already reads
			// true.
			getScreen().onFinish();
		}
		super.finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getScreen() != null) {
			return getScreen().onCreateOptionsMenu2(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		if (getScreen() != null) {
			getScreen().onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (getScreen() != null) {
			ret = getScreen().onKeyDown(keyCode, event);
		}
		return !ret ? super.onKeyDown(keyCode, event) : ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (getScreen() != null) {
			ret = getScreen().onKeyUp(keyCode, event);
		}
		return !ret ? super.onKeyUp(keyCode, event) : ret;
	}

	@Override
	public void onLowMemory() {
		// Only asks the VM for a garbage collection; super.onLowMemory is not called.
		System.gc();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (getScreen() != null) {
			return getScreen().onMenuOpened(featureId, menu);
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (getScreen() != null) {
			getScreen().onNewIntent(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (getScreen() != null) {
			return getScreen().onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		if (getScreen() != null) {
			getScreen().onOptionsMenuClosed(menu);
		} else {
			super.onOptionsMenuClosed(menu);
		}
	}

	@Override
	protected void onPause() {
		if (getScreen() != null) {
			// The impl pauses the queue and sets state 2 before the holder is unregistered and
			// before super.onPause.
			getScreen().onPause2();
		}

		MainController mainController = MainController.getInstance();
		mainController.unregisterFragmentHolder(bridge);
		bridge.setFragmentManager(null);
		bridge = null;

		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Builds the impl's NotificationQueue with this activity and the impl's handler, after
		// super has done its own post-create work.
		getScreen().onPostCreate(savedInstanceState, this);
	}

	@Override
	protected void onPostResume() {
		// An exception from super.onPostResume or from resuming the queue is reported to
		// CrashReporter and swallowed. If super throws, the queue is not resumed.
		try {
			super.onPostResume();
			if (getScreen() != null) {
				getScreen().onPostResume();
			}
		} catch (Exception ex) {
			CrashReporter.reportCrash(ex);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (getScreen() != null) {
			return getScreen().onPrepareOptionsMenu2(menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (getScreen() != null) {
			getScreen().onRestart2();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (getScreen() != null) {
			getScreen().onRestoreInstanceState(savedInstanceState);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerWithManager();

		// A new holder on each resume, wrapping the current support fragment manager; onPause is
		// the matching cleanup.
		bridge = new FragmentStateHolder(getSupportFragmentManager());
		MainController.getInstance().registerFragmentHolder(bridge);

		if (getScreen() != null) {
			getScreen().onResume2();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getScreen() != null) {
			getScreen().onSaveInstanceState(outState);
		}
	}

	@Override
	public boolean onSearchRequested() {
		if (getScreen() != null) {
			return getScreen().onSearchRequested();
		}
		return super.onSearchRequested();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (getScreen() != null) {
			getScreen().onStart2();
		}
	}

	@Override
	public void onStop() {
		if (getScreen() != null) {
			// The impl drops to state 0 before super.onStop runs.
			getScreen().onStop2();
		}
		super.onStop();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		boolean ret = false;
		if (getScreen() != null) {
			ret = getScreen().onTrackballEvent(event);
		}
		return !ret ? super.onTrackballEvent(event) : ret;
	}

	// endregion

	protected void enableCustomActionBar() {
		// Must be called before onCreate reaches applyCustomActionBar, since the flag is read only
		// there.
		customActionBar = true;
	}

	protected void registerWithManager() {
		MainController.getInstance().setScreen(this);
	}

	protected void setImpl(BaseActivityImpl impl) {
		this.mImpl = impl;
	}
}
