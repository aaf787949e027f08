/*
 * Shows alerts in an expandable, filterable list with pull-to-refresh, and counts how alerts are
 * used for tracking. Alerts load through the connection controller's alert-list task, and tapping
 * a child starts a detail task. Both results come back through onSuccess, which either regroups
 * the adapter or opens the details screen; onError instead empties the list and shows the empty
 * layout. When the page is activated, isValidRsaId decides whether to reload, comparing the
 * profile id that reloadAlerts recorded and the time since the previous activation. A local
 * broadcast receiver, registered in onResume and unregistered in onDestroy, counts
 * acknowledgements and removes each acknowledged alert.
 */
package app.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.broadcast.LocalBroadcast;
import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.hosts.GroupToggleListener;
import app.hosts.HostAlertAdapter;
import app.tasks.AlertDetailTask;
import app.tasks.AlertListTask;
import app.tasks.BaseAsyncTask;
import app.tasks.TaskCallback;
import com.mivilin.ignition.android.model.HostAlert;
import com.mivilin.ignition.android.model.HostAlertDetails;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.component.CustomSwipeRefreshLayout;
import com.mivilin.ignition.android.ui.screen.AlertDetailsActivity;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

import java.util.ArrayList;

public class AlertsFragment extends TrackedFragment implements ExpandableListView.OnChildClickListener, View.OnClickListener,
		View.OnKeyListener, TaskCallback, SwipeChildCallback, GroupToggleListener, SwipeRefreshLayout.OnRefreshListener {

	private static FileLogger.TagLogger log = FileLogger.createTagLogger("FragmentAlerts");

	/**
	 * When true, onResume removes the fragment instead of registering the receiver and replaying a
	 * pending activation.
	 */
	private boolean reloadPending = false;
	private CustomSwipeRefreshLayout swipeRefresh;
	private ExpandableListView alertList = null;
	private LinearLayout noAlertsLayout;
	private TextView noAlertsTitle;
	private TextView noAlertsDesc;
	/**
	 * Created in onCreate and attached to alertList in onCreateView; the search watcher filters it
	 * directly.
	 */
	HostAlertAdapter alertAdapter = null;
	private TextWatcher searchWatcher = null;
	private View searchPanel;
	/**
	 * Tracking counters for total, opened and acknowledged alerts; TrackedFragment.trackLeave
	 * sends and resets this bundle when the page is left.
	 */
	private Bundle alertCounters;
	/**
	 * Profile id seen at the last reload. Starting at -1 makes the first activation reload unless
	 * the controller itself reports -1.
	 */
	private long lastAlertsVersion = -1;
	/**
	 * Keeps onResume from registering ackReceiver again on every resume.
	 */
	private boolean ackReceiverRegistered = false;

	/**
	 * Expands every group so filtered or freshly loaded alerts show without manual expanding.
	 */
	private void expandAllGroups2() {
		log.debug("expandAllGroups()", FileLogger.DEBUG + FileLogger.ZONE_W);

		if (alertList != null) {
			// Only alertList is null-checked; alertAdapter is created in onCreate before the view
			// exists.
			for (int i = 0; i < alertAdapter.getGroupCount(); i++) {
				alertList.expandGroup(i);
			}
		}
	}

	/**
	 * onResume passes false, which only removes the fragment; true also stores FALSE under
	 * ShowAlertsPage before removing it.
	 */
	public synchronized void setAlertsVisible(final boolean newState) {
		if (newState) {
			MainController.getInstance().setPreference("ShowAlertsPage", Boolean.FALSE);
		}
		MainFlows.Companion.removeFragment(this);
	}


	/**
	 * Falls back to the "fragment_layer_id" argument when getTag() gives null or an empty string. A
	 * stored 0 counts as absent, so the result is null.
	 */
	public String getFragmentId() {
		String ret = getTag() == null ? null : getTag().toString();
		if ((ret == null) || (ret.length() <= 0)) {
			ret = null;
			Bundle b = getArguments();
			if (b != null) {
				// With a null tag and an argument of 42, the result is "42".
				long l = b.getLong("fragment_layer_id", 0);
				if (l != 0) {
					ret = Long.toString(l);
				}
			}
		}

		return ret;
	}

	public Bundle getAlertCounters() {
		return alertCounters;
	}

	/**
	 * remove a single alert, from the adapter. Used when it was acknowledged in "alert details".
	 *
	 * @param id alert ID of the acknowledged alert
	 */
	public void refreshAlert(final long id) {
		if (alertList != null) {
			// The adapter is read from the list at call time, and the removal runs through runOnUi
			// with the main activity rather than directly in the caller.
			final HostAlertAdapter adapter = (HostAlertAdapter) alertList.getExpandableListAdapter();
			if (adapter != null) {
				MainController.getAppConfig().runOnUi(MainController.getInstance().getMainActivity(), new Runnable() {

					@Override
					public void run() {
						adapter.removeAlertById(id);
					}
				});
			}
		}
	}

	/**
	 * Only the alert-acknowledged message on the tracking action counts. The ALERT_DETAILS extra
	 * is optional: without it only the counter changes; with it, the alert with that ID is also
	 * removed from the list.
	 */
	private BroadcastReceiver ackReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("lmi_track_action_aaaa")) {
				if (intent.hasExtra("message")) {
					String message = (String) intent.getExtras().getString("message");
					if ((message != null) && (message.equals("trk_msg_alert_det_ack"))) {
						LMITrackHelper.increase(alertCounters, LMITrackHelper.PROP_ALERTS_ACK_COUNT);
						if (intent.getExtras().containsKey("ALERT_DETAILS")) {    // when data has sent to update the list
							HostAlertDetails hd = (HostAlertDetails)intent.getExtras().get("ALERT_DETAILS");
							refreshAlert(hd.getID());
						}
					}
				}
			}
		}
	};

	/**
	 * Details go into the ALERT_DETAILS extra, the same key the ack receiver reads back. Each call
	 * adds one to the opened counter.
	 */
	public void openAlertDetails(HostAlertDetails details) {
		Intent intent = new Intent(getActivity(), AlertDetailsActivity.class);
		intent.putExtra("ALERT_DETAILS", details);
		getActivity().startActivity(intent);
		LMITrackHelper.increase(alertCounters, LMITrackHelper.PROP_ALERTS_OPENED_COUNT);
	}

	/**
	 * Does nothing until onCreateView has set alertList, and nothing while no connection
	 * controller exists. The profile id is stored before the task starts so later activations can
	 * detect a profile change; the current alerts and the force flag are handed to the task.
	 */
	public void reloadAlerts(boolean force) {
		if (alertList != null) {
			final ExpandableListAdapter exadapter = alertList.getExpandableListAdapter();
			if (exadapter instanceof HostAlertAdapter) {
				final HostAlertAdapter adapter = (HostAlertAdapter) exadapter;
				if (adapter != null) {
					SiteConnectionController scc = MainController.getInstance().getConnectionController(false);
					if(scc != null) {
						lastAlertsVersion = scc.getActualProfileId();
						scc.startAlertListTask(getFragmentId(), adapter.getAllAlerts(), force);
					}
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The adapter exists before any view, so both onCreateView and the watcher can rely on it.
		alertAdapter = new HostAlertAdapter();
		searchWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Each edit refilters, re-expands all groups so matches stay visible, and shows the
			// delete button only while text is present.
			@Override
			public void afterTextChanged(Editable s) {
				alertAdapter.setFilterText(s.toString());
				expandAllGroups2();

				if (searchPanel != null) {
					searchPanel.findViewById(R.id.floatingSearchPanelDelete).setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
				}
			}
		};

		// All three counters start at zero; trackLeave sends this bundle when the tab is left.
		alertCounters = new Bundle();
		alertCounters.putInt(LMITrackHelper.PROP_ALERTS_COUNT, 0);
		alertCounters.putInt(LMITrackHelper.PROP_ALERTS_OPENED_COUNT, 0);
		alertCounters.putInt(LMITrackHelper.PROP_ALERTS_ACK_COUNT, 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MainController.getInstance();
		// Without network a different menu resource is inflated.
		if (MainController.isNetworkUnavailable()) {
			inflater.inflate(R.menu.alertlist_menu_actionbar, menu);
		} else {
			inflater.inflate(R.menu.alertlilst_menu, menu);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_alerts, container,
				false);

		rootView.setOnKeyListener(this);
		noAlertsLayout = (LinearLayout) rootView.findViewById(R.id.alert_screen_no_alerts_layout);
		noAlertsTitle = (TextView) rootView.findViewById(R.id.alert_screen_no_alerts_title);
		noAlertsDesc = (TextView) rootView.findViewById(R.id.alert_screen_no_alerts_desc);
		alertList = (ExpandableListView) rootView.findViewById(R.id.alert_list);
		alertList.setAdapter(alertAdapter);
		alertList.setOnChildClickListener(this);
		swipeRefresh = (CustomSwipeRefreshLayout) rootView.findViewById(R.id.alert_swiperefresh_container);

		swipeRefresh.setTargetView(alertList);
		swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.solid_middle_blue));
		swipeRefresh.setOnRefreshListener(this);

		searchPanel = rootView.findViewById(R.id.floatingSearchPanel);
		// The list helper must exist before any group expands or collapses, since those callbacks
		// register it as a pre-draw listener.
		setupListHelper(alertList, searchPanel);

		EditText editText = searchPanel.findViewById(R.id.floatingSearchPanelEditText);
		editText.setHint(MainController.getInstance().getLocalizationHandler().getMessage(60));
		editText.addTextChangedListener(searchWatcher);

		searchPanel.findViewById(R.id.floatingSearchPanelDelete).setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onDestroy() {
		LocalBroadcast.getInstance(getActivity()).unregisterReceiver(ackReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public String getTitle() {
		return MainController.getInstance().getStringResource(R.string.main_nav_alerts);
	}

	@Override
	public void onResume() {
		super.onResume();

		MainController mc = MainController.getInstance();
		// The non-short-circuit | evaluates both checks. If the controller is not ready or the
		// device is not registered, the fragment removes itself.
		final boolean reload = !mc.isReady() | !mc.isDeviceRegistered();
		// The receiver is registered only when the fragment stays; onDestroy unregisters it.
		if (reloadPending || reload) {
			setAlertsVisible(false);
		} else {
			if (!ackReceiverRegistered) {
				IntentFilter mfilter = new IntentFilter("lmi_track_action_aaaa");
				LocalBroadcast.getInstance(getActivity()).registerReceiver(ackReceiver, mfilter);
				ackReceiverRegistered = true;
			}
			// Replays an activation that clearInput deferred.
			runPendingResume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean isValidRsaId(final String where) {
		// Read before super.isValidRsaId, which overwrites the time on activation, so this holds
		// the previous activation time, or 0 on the first one.
		long lastResume = getLastResumeTime();
		boolean ret = super.isValidRsaId(where);

		// The list takes focus unless a search filter is set.
		if (
				(alertAdapter == null) ||
				(alertAdapter.getFilterText() == null) || (alertAdapter.getFilterText().length() == 0)
				) {
			if (alertList != null) {
				alertList.requestFocus();
			}
		}

		SiteConnectionController scc = MainController.getInstance().getConnectionController(false);
		boolean reload = (scc != null) && (scc.getActualProfileId() != lastAlertsVersion);
		// 2 * 60 * 1000 ms is two minutes. On the first activation lastResume is 0, so the
		// difference is the whole clock value and a reload is always due.
		reload |= (System.currentTimeMillis() - lastResume) > 2 * 60 * 1000;
		if(reload) {
			// The reload runs only when the list is scrolled to the top; setSwipeEnabled(true)
			// shows the refresh indicator while it runs.
			if(!canChildScrollUp()) {
				setSwipeEnabled(true);
				reloadAlerts(true);
				// Only the first activation also expands all groups.
				if(lastResume == 0) {
					expandAllGroups2();
				}
			}
		}

		if ((alertList != null) && (alertList.getAdapter() != null)) {
			alertCounters.putInt(LMITrackHelper.PROP_ALERTS_COUNT, ((HostAlertAdapter) alertList.getExpandableListAdapter()).getAlertCount());
		}

		// One tab open is counted per call, even when super reported the page as already active.
		LMITrackHelper.increase(LMITrackHelper.getSingleClientUseSummaryProperties(false), LMITrackHelper.PROP_CSUS_ALERT_TAB_OPEN_COUNT);

		return ret;
	}

	@Override
	public boolean isValidPasscode(String where) {
		if (!isResumedLongEnough()) {
			// the tab was left too soon after opening it, so the open count is reverted
			LMITrackHelper.decrease(LMITrackHelper.getSingleClientUseSummaryProperties(false), LMITrackHelper.PROP_CSUS_ALERT_TAB_OPEN_COUNT);
		}

		return super.isValidPasscode(where);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The child is cast to HostAlert. With no connection controller nothing starts, and
		// returning true still marks the click as handled.
		HostAlert ha = (HostAlert) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);

		SiteConnectionController scc = MainController.getInstance().getConnectionController(false);
		if (scc != null) {
			scc.startAlertDetailTask(getFragmentId(), ha.getID(), false);
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		log.trace("onClick()", FileLogger.ZONE_X);

		// Clearing the text also fires afterTextChanged; clearFilter runs after that.
		if (view.getId() == R.id.floatingSearchPanelDelete) {
			EditText editText = searchPanel.findViewById(R.id.floatingSearchPanelEditText);
			if (editText != null) {
				editText.setText("");
				alertAdapter.clearFilter();
			}
		}
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		// Adding the list helper as a pre-draw listener makes it run before the list draws its
		// changed layout.
		alertList.getViewTreeObserver().addOnPreDrawListener(getListHelper());
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		alertList.getViewTreeObserver().addOnPreDrawListener(getListHelper());
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returns false so key events are never consumed here.
		event.getAction();

		return false;
	}

	@Override
	public void setSwipeEnabled(final boolean enabled) {
		// getHandler is null while the view is detached, so nothing is posted then. The flag
		// drives the refresh indicator, not whether swiping is allowed.
		if ((swipeRefresh != null) && (swipeRefresh.getHandler() != null)) {
			swipeRefresh.getHandler().post(new Runnable() {

				@Override
				public void run() {
					swipeRefresh.setRefreshing(enabled);
				}
			});
		}
	}

	@Override
	public void onSuccess(long taskId, Object... results) {
		log.trace("onTaskSuccess(" + taskId + ", " + results + ")", FileLogger.ZONE_W + FileLogger.DEBUG);
		swipeRefresh.setRefreshing(false);

		MainController mc = MainController.getInstance();
		BaseAsyncTask bat = mc.getTask(taskId);
		// Unknown task ids are ignored apart from stopping the indicator.
		if (bat != null) {
			MainFlows.Companion.finishTask(getFragmentId(), taskId);
			if (bat instanceof AlertListTask) {
				if (results.length > 0) {
					// results[0] is taken as the full alert list and passed to regroup with true.
					ArrayList<HostAlert> list = (ArrayList<HostAlert>) results[0];
					((HostAlertAdapter) alertList.getExpandableListAdapter()).regroup(list, true);

					int visible = View.INVISIBLE;
					// Only an empty, non-null list shows the empty layout, with message 413 and
					// the description made visible.
					if ((list != null) && (list.size() <= 0)) {
						if (noAlertsTitle != null) {
							noAlertsTitle.setText(MainController.getInstance().getLocalizationHandler().getMessage(413));
							noAlertsDesc.setVisibility(View.VISIBLE);
						}
						visible = View.VISIBLE;
					}
					if (noAlertsLayout != null) {
						noAlertsLayout.setVisibility(visible);
					}

					// The search panel is shown exactly when the empty layout is not.
					if (searchPanel != null) {
						searchPanel.setVisibility(visible == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
					}

					alertCounters.putInt(LMITrackHelper.PROP_ALERTS_COUNT, list.size());
				}
			} else if (bat instanceof AlertDetailTask) {
				if (results.length > 0) {
					if (results[0] instanceof HostAlertDetails) {
						openAlertDetails((HostAlertDetails) results[0]);
					}
				}
			}

			// The task is removed only after its result has been applied.
			mc.removeFinishedTask(bat);
		}
	}

	@Override
	public void onRefresh() {
		// A pull always forces a reload.
		reloadAlerts(true);
	}

	@Override
	public void onProgress(long taskId, int progress) {
		MainFlows.Companion.reportProgress(getFragmentId(), taskId, progress);
	}

	@Override
	public boolean canChildScrollUp() {
		// Without the refresh layout, the list is treated as scrolled to the top.
		return (swipeRefresh != null) && swipeRefresh.canChildScrollUp();
	}

	@Override
	public void onError(long taskId, Object... results) {
		// Without a result the code is 0; otherwise results[0] must be a Long, which is logged in
		// hex, so 255 prints as 0xFF.
		Long errorCode = 0L;
		if ((results != null) && (results.length > 0)) {
			errorCode = (Long) results[0];
		}
		log.debug(String.format("onTaskFailed(" + taskId + ", 0x%X)", errorCode), FileLogger.ZONE_W + FileLogger.DEBUG);
		swipeRefresh.setRefreshing(false);

		MainController mc = MainController.getInstance();
		BaseAsyncTask bat = mc.getTask(taskId);
		// Unlike onSuccess, the flow finishes even when the controller has no task for this id.
		MainFlows.Companion.finishTask(getFragmentId(), taskId);

		// On any error the list is emptied, and the empty layout shows message 185 without the
		// description.
		if ((alertList != null) && (alertList.getAdapter() != null)) {
			((HostAlertAdapter) alertList.getExpandableListAdapter()).clearAlerts();
		}
		if (noAlertsLayout != null) {
			noAlertsLayout.setVisibility(View.VISIBLE);
			noAlertsTitle.setText(MainController.getInstance().getLocalizationHandler().getMessage(185));
			noAlertsDesc.setVisibility(View.GONE);
		}

		mc.removeFinishedTask(bat);
	}
}
