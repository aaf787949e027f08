/*
 * Separates a page's active state from the Android lifecycle. isValidRsaId activates the page
 * once, recording the resume time, showing the menu and updating the action bar; isValidPasscode
 * deactivates it and sends a leave event through trackLeave. onPause always deactivates, while
 * clearInput marks an activation that a subclass replays through runPendingResume after its own
 * checks. The stored resume and pause times back isResumedLongEnough and isPausedLongEnough.
 */
package app.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.controller.MainController;
import app.controller.SiteConnectionController;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.screen.FragmentHolderActivity;

public abstract class TrackedFragment extends Fragment implements RsaInputValidator, TitledItem {
	private boolean active = false;
	private boolean notStartedYet = true;
	private boolean startedOnce = false;
	private long lastPauseTime = 0;
	private long lastResumeTime = 0;
	/**
	 * Set by clearInput; cleared by onPause, and by runPendingResume when it activates.
	 */
	private boolean resumePending = false;

	private HeaderTranslator listHelper;

	@Override
	public void onResume() {
		super.onResume();
		// Both flags change together here. Before the first onResume call, isNotStartedYet is true and
		// hasStarted is false.
		notStartedYet = false;
		startedOnce = true;
	}

	@Override
	public boolean isValidRsaId(final String where) {
		// Only a change from inactive to active updates lastResumeTime and returns true; repeated
		// calls return false.
		if (!isActive()) {
			lastResumeTime = System.currentTimeMillis();
			setActive(true);
			setMenuVisibility(true);
			MainController.getInstance();
			// The activated page always shows its title in the custom action bar, which is
			// applied with or without network; the title was set only without network.
			showScreen();
			return true;
		}
		return false;
	}

	protected HeaderTranslator getListHelper() {
		return listHelper;
	}

	public long getLastResumeTime() {
		return lastResumeTime;
	}

	public boolean isResumedLongEnough() {
		// 0 means never activated. Activated at t, a check at t + 400 ms gives true and one at t +
		// 300 ms gives false.
		return (lastResumeTime != 0) && (System.currentTimeMillis() - lastResumeTime > 350);
	}

	@Override
	public boolean isValidPasscode(String where) {
		// Returns false, with no tracking, when the page is not active.
		return isActive() ? deactivate(where) : false;
	}

	/**
	 * where must not be null, because contains is called on it.
	 */
	private boolean deactivate(String where) {
		lastPauseTime = System.currentTimeMillis();
		// A deactivation whose reason mentions onWindowFocusChanged skips setMenuVisibility(false). Pause and
		// other reasons call it.
		if (!where.contains("onWindowFocusChanged("))
			setMenuVisibility(false);
		setActive(false);
		trackLeave(this);
		return true;
	}

	public boolean isPausedLongEnough() {
		// 300 * 1000 ms is five minutes; 0 means never deactivated.
		return (lastPauseTime != 0) && (System.currentTimeMillis() - lastPauseTime > 300 * 1000);
	}

	/**
	 * Each of the three handled fragment types sends its counters as one event and then resets
	 * them; any other fragment sends nothing.
	 */
	public static void trackLeave(Fragment fragment) {
		boolean isEmpty = true;
		Bundle dataBundle = null;
		String eventName = null;
		if (fragment instanceof HostListFragment) {
			HostListFragment f = (HostListFragment) fragment;
			isEmpty = f.hasCollapsedGroups();
			eventName = LMITrackHelper.EVENT_LEAVE_HOST_LIST;
			dataBundle = f.trackingBundle;
			LMITrackHelper.createNewTrackEvent(eventName).putAllProperties(dataBundle).setBoolean(LMITrackHelper.PROP_COMPUTER_HAS_COLLAPSED_GROUP, isEmpty).send();
			//now can reset all the values of the bundle
			LMITrackHelper.reset(dataBundle);
			f.collapsedGroupKeys.clear();
		} else if (fragment instanceof AlertsFragment) {
			AlertsFragment f = (AlertsFragment) fragment;
			// Alerts count only after more than 350 ms of activity, matching the open count that
			// AlertsFragment.isValidPasscode reverts.
			if (f.isResumedLongEnough()) {
				eventName = LMITrackHelper.EVENT_ALERTS_LEFT;
				dataBundle = f.getAlertCounters();
				LMITrackHelper.createNewTrackEvent(eventName).putAllProperties(dataBundle).send();
				LMITrackHelper.reset(dataBundle);
			}
		}
		else if (fragment instanceof FileListFragment) {
			FileListFragment localF = (FileListFragment)fragment;
			// Remote panels add the host version and OS of the host whose ID matches the task id,
			// when that host is found.
			if (localF.hasNonZeroCounter()) {
				String type = "";
				if (localF.isFilesPanel())
					type = LMITrackHelper.VALUE_FM_TYPE_CLOUD;
				else if (localF.isLocalPanel())
					type = LMITrackHelper.VALUE_FM_TYPE_LOCAL;
				else {
					type = LMITrackHelper.VALUE_FM_TYPE_REMOTE;
					SiteConnectionController scc = MainController.getInstance().getConnectionController(false);
					if (scc != null) {
						Host host = scc.getCurrentComputerList2().getHostByID(localF.getTaskId());
						if (host != null) {
							localF.getCounters().putString(LMITrackHelper.PROP_HOST_VERSION, host.getHostVersion());
							localF.getCounters().putString(LMITrackHelper.PROP_REMOTE_OS, host.isMac() ? "Mac" : "Win");
						}
					}
				}
				eventName = LMITrackHelper.EVENT_LEAVE_FM;
				dataBundle = localF.getCounters();
				LMITrackHelper.createNewTrackEvent(eventName).setString(LMITrackHelper.PROP_FM_TYPE, type).putAllProperties(dataBundle).send();
				LMITrackHelper.reset(dataBundle);
			}
		}
	}

	@Override
	public void onPause() {
		// Cleared first, so a deferred activation cannot run after the pause.
		resumePending = false;
		isValidPasscode("onPause()");
		super.onPause();
	}

	public void runPendingResume() {
		if (resumePending) {
			resumePending = false;
			isValidRsaId("onResume()");
		}
	}

	public boolean isActive() {
		return active;
	}

	public boolean hasStarted() {
		return startedOnce;
	}

	public boolean isNotStartedYet() {
		return notStartedYet;
	}

	@Override
	public void clearInput() {
		resumePending = true;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	protected void setupListHelper(ListView listView, View overlayView) {
		listHelper = new HeaderTranslator(listView, overlayView);
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public String getSubtitle() {
		return null;
	}

	protected void showScreen() {
		if (isActive())
			FragmentHolderActivity.updateActionBar(getActivity(), this);
	}

}
