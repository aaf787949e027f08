/*
 * Shows the account's computers as groups in an expandable list, backed by a HostAdapter, with
 * search, pull-to-refresh and profile switching. Loads are asked of the SiteConnectionController
 * through loadHostList2, and their results come back through the TaskCallback methods onSuccess
 * and onError. Those methods sort results by task type and parameter shape, fill the adapter
 * through updateHostList and store the "LastValidProfile" setting. onResume decides whether the
 * cached native list is enough or a reload must be scheduled. isValidRsaId then polls every 500 ms
 * until the connection is free and starts that reload. A broadcast receiver reacts to profile
 * selection, and scroll and adapter state survive recreation through the saved-state bundle.
 */
package app.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bga.FeedbackUtil;
import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.debugconfig.DeviceUtils;
import app.device.HostNameComparator;
import app.errors.AppInfo;
import app.errors.ErrorHandler;
import app.hosts.GroupToggleListener;
import app.hosts.HostAdapter;
import app.hosts.HostSelectListener;
import app.prefs.AppSettings;
import app.tasks.BaseAsyncTask;
import app.tasks.DeploymentLinkTask;
import app.tasks.LoadHostDetailsTask;
import app.tasks.LoadHostListTask;
import app.tasks.LoadProfileListTask;
import app.tasks.TaskCallback;

import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.model.ProfileList;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.component.CustomSwipeRefreshLayout;
import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;
import com.mivilin.ignition.android.ui.screen.HostDetailsActivity;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.AppRestartManager;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.MainActivityProxy;
import com.mivilin.ignitionpro.android.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Implements the list, key, adapter, task and swipe callbacks itself, so every collaborator calls
 * back into this one instance. The tasks it starts are tied to it by the layer id string from
 * getLayerIdString.
 */
public class HostListFragment extends TrackedFragment
implements View.OnClickListener, View.OnKeyListener, HostSelectListener, ReferenceCallback, TaskCallback,
SwipeChildCallback, GroupToggleListener, SwipeRefreshLayout.OnRefreshListener {
	private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("FragmentHostList");
	
	/**
	 * Static so it can run without a fragment instance. The alert flag is false when there is no
	 * connection, and the same value goes to the tracking summary, the "hasAlertsInProfile"
	 * preference and, when asked, the activity's alerts menu item.
	 */
	public static void refreshHasAlertsFlag(boolean updateOptionsMenu) {
		MainController mc = MainController.getInstance(); 
		// For Tracking
		SiteConnectionController connection = mc.getConnectionController(false);
		boolean hasAlerts = connection != null ? connection.hasAlerts() : false;
		
		LMITrackHelper.getSingleClientUseSummaryProperties(false)
				.putBoolean(LMITrackHelper.PROP_CSUS_HAD_ALERTS_FEATURE, hasAlerts);
		mc.setPreference("hasAlertsInProfile", hasAlerts);
		
		if (updateOptionsMenu) {
			// Skips the menu update quietly when no screen controller is current.
			MainActivityImpl mainActivity = mc.getCurrentScreenController();
			if (mainActivity != null) {
				mainActivity.setAlertsMenuVisible(hasAlerts);
			}
		}
	}
	
	// Rotation and Configuration Changes
	private Parcelable savedListState = null;
	/**
	 * -1 in savedListPosition means there is no scroll position to restore; both are
	 * reset to -1 after one restore attempt.
	 */
	private int savedListPosition = -1;
	/**
	 * Pixel top offset of the first visible row, used as the y argument of setSelectionFromTop
	 * when savedListPosition is restored.
	 */
	private int savedItemPosition = -1;
	/**
	 * Profile id of the last successful host list load. onSuccess compares against it to decide
	 * whether to scroll to the top, and it starts at -1.
	 */
	private long lastProfileId = -1;
	/**
	 * Written by onResume and read by isValidRsaId when it schedules the delayed reload. It is
	 * volatile like reloadPending, which the posted runnable checks again on each retry.
	 */
	private volatile long pendingProfileId = -1;
	/**
	 * True from the moment onResume decides a reload is needed. It is cleared when the cached list
	 * is used instead, or when the delayed runnable commits to loading.
	 */
	private volatile boolean reloadPending = false;
	private boolean profileChanged = false;	
	/**
	 * Exactly one of these three flags is true after updateLayoutFlags, because the tablet flag
	 * requires not large and the phone flag requires neither.
	 */
	private boolean isLargeLayout;
	private boolean isTabletLayout;
	private boolean isPhoneLayout;
	/**
	 * Captured in onCreateOptionsMenu and handed to requestMenuRefresh. It stays null until the
	 * menu has been created.
	 */
	private Menu optionsMenu;
	
	ExpandableListView hostListView = null;	
	LinearLayout restrictedAlertLayout = null;
	LinearLayout noComputersAlertLayout = null;
	private CustomSwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Bound to the looper of the thread that constructs the fragment. The delayed reload runnable
	 * and the posted group expansion run on it.
	 */
	Handler handler = new Handler();
	private View searchPanel;
	private TextWatcher searchTextWatcher = null;
	HostAdapter hostAdapter;
	/**
	 * Task id returned by startHostListTask. onReference compares against it to show the refresh
	 * placeholder, and onSuccess resets it to 0 once a host list arrives.
	 */
	private long pendingRequestId;
	
	/**
	 * Emptied at every onStart.
	 */
	public HashSet<String> collapsedGroupKeys = new HashSet<>();
	
	// Tracking

	public Bundle trackingBundle = new Bundle();

	/**
	 * Once set by onStart or onResume after a restart request, later onResume calls return at
	 * once. Nothing in this class sets it back to false.
	 */
	private boolean isSessionInvalid = false;

	// Profile Updating
	private BroadcastReceiver profileReceiver;

	/**
	 * Returns the current profile's name, or an empty string when there is no connection, no
	 * profile list, or no entry for the actual profile id.
	 */
	@Override
	public String getSubtitle() {
		SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
		long selectedProfileId = connection != null ? connection.getActualProfileId() : -1;
		ProfileList profileList = connection != null ? connection.getProfileList() : null;
		if (profileList != null) {
			ProfileList.ProfileEntry cProfile = profileList.getProfile(selectedProfileId);
			if (cProfile != null)
				return cProfile.name;
		}
		
		return "";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LOG.debug("onActivityCreated()", FileLogger.ZONE_V + FileLogger.DEBUG);
		// Reads the same three keys that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 for a missing key. So a bundle saved while hostListView was
			// null yields position 0, not -1, and the list is scrolled to the top on resume.
			savedListState = savedInstanceState.getParcelable("listState");
			savedListPosition = savedInstanceState.getInt("listPosition");
			savedItemPosition = savedInstanceState.getInt("itemPosition");
		}
	}
	
	public HostAdapter getHostAdapter() {
		return hostAdapter;
	}

	/**
	 * Layout flags are computed as soon as the fragment attaches, from the screen size and density
	 * of its activity.
	 */
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		updateLayoutFlags(activity.getResources().getConfiguration());
	}

	// Uses the fragment tag, or else the layer id from the arguments.
	private String getLayerIdString() {
		String tag = getTag() == null ? null : getTag().toString();
		String layerId = null;
		if (tag != null && tag.length() > 0) {
			layerId = tag;
		} else {
			Bundle arguments = getArguments();
			if (arguments != null) {
				// Returns null when the tag is empty and the argument is missing or 0. An argument
				// of 42 gives "42".
				long id = arguments.getLong("fragment_layer_id", 0);
				if (id != 0) {
					layerId = "" + id;
				}
			}
		}
		return layerId;
	}

	/**
	 * A screen size of 4 or more is large whatever the density. Size 3 at density 240 is a tablet
	 * layout, and size 3 at density 160 falls through to phone.
	 */
	private void updateLayoutFlags(Configuration config) {
		int screenSize = DeviceUtils.getScreenSize(getActivity());
		int screenDensity = DeviceUtils.getScreenDensity(getActivity());
		isLargeLayout = screenSize >= 4;
		isTabletLayout = !isLargeLayout && screenSize >= 3 && screenDensity >= 210;
		isPhoneLayout = !isTabletLayout && !isLargeLayout;
	}

	/**
	 * Returns true at the first group that is not expanded, and false when there are no groups.
	 * hostListView must already be set by onCreateView.
	 */
	public boolean hasCollapsedGroups() {
		int upperLimit = hostListView.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < upperLimit; i++) {
			if (!hostListView.isGroupExpanded(i)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Loads from the cache, as a foreground and non-pull request, and only the progress dialog
	 * choice is passed through.
	 */
	public void reloadHostListForProfile(long profileId, boolean ignoreProgressDlg) {
		loadHostList2(profileId, false, false, false, ignoreProgressDlg);
	}
	
	/**
	 * The search is cleared first so the new list is not filtered by old text. Without a
	 * connection no task starts and pendingRequestId keeps its previous value. The result is
	 * delivered later to onSuccess or onError.
	 */
	public void loadHostList2(final long profileID, boolean invalidateCache, final boolean isBackgroundUpdate,
			final boolean isPull, final boolean ignoreProgressDlg) {
		LOG.debug("loadHostList(" + profileID + ")", FileLogger.DEBUG);

		clearSearch();
		
		SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
		if (connection != null) {
			pendingRequestId = connection.startHostListTask(profileID, getLayerIdString(),
				invalidateCache, isBackgroundUpdate, isPull, ignoreProgressDlg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LOG.debug("onCreate()", FileLogger.ZONE_V + FileLogger.DEBUG);
		super.onCreate(savedInstanceState);

		// Options come from onCreateOptionsMenu, and onPrepareOptionsMenu adjusts them.
		setHasOptionsMenu(true);
        MainController mc = MainController.getInstance(); 
        mc.setHostListShown(true);
        SiteConnectionController connection = mc.getConnectionController(false);
        // Drops any profile list the controller holds. onStart starts a profile list task when the
        // connection reports none, and onSuccess stores the new list.
        if (connection != null)
        	connection.setProfileList(null);
        
        // The adapter saved under "aaa" by onSaveInstanceState is reused; a new one is built only when none was
        // saved.
        if (savedInstanceState != null)
            hostAdapter = savedInstanceState.getParcelable("aaa");
        if (hostAdapter == null) {
        	hostAdapter = new HostAdapter(getActivity(), getLayerIdString());
        }

        // Each edit pushes the text into the adapter and re-applies the groups' expanded or
        // collapsed state. It also shows the delete button only while there is text, and marks
        // search as used for tracking.
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s,   int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            //  Make search of adapter data
            @Override
            public void afterTextChanged(Editable s) {
                hostAdapter.setSearchText(s.toString());

                expandAllGroups();
                
                if (searchPanel != null) {
					// INVISIBLE rather than GONE, so the panel keeps its layout when the button
					// hides.
					searchPanel.findViewById(R.id.floatingSearchPanelDelete).setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
                }
		        trackingBundle.putBoolean(LMITrackHelper.PROP_COMPUTER_USED_SEARCH, true);
            }
        };

        // Set after both branches above, so an adapter taken from the saved state gets this
        // instance as listener just like a new one.
        hostAdapter.setActionListener(this);
        hostAdapter.setGroupToggleListener(this);
        
		// Create receiver for profile change intents
		profileReceiver = new BroadcastReceiver() {

			// Reloads unless the broadcast id equals both the last valid profile and the
			// connection's current one. With both at 7, a broadcast of 7 is ignored and a
			// broadcast of 9 reloads with the progress dialog suppressed. Without a connection the
			// broadcast is ignored.
			@Override
			public void onReceive(Context context, Intent intent) {
				LOG.debug("CHANGING THE PROFILE", FileLogger.DEBUG + FileLogger.ZONE_V);
				// Get the profile selected from the intent
				long profileID = intent.getExtras().getLong("profileID");
				Long lastValidProfile = (Long) AppSettings.getInstance().get("LastValidProfile");
				
				long lastValidProfileId = (lastValidProfile != null ? lastValidProfile.longValue() : -1);
				
				// Check to see if it is the same we're already viewing
                SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
                if (connection != null) {
                    final long currentProfileId = connection.getActualProfileId();
                    if ((profileID != lastValidProfileId) || (profileID != currentProfileId)) {
                        MainFlows.Companion.onProfileChanged();
                        // Otherwise, reload with new profile settings
                        reloadHostListForProfile(profileID, true);
                        profileChanged = true;
                    }
                }
			}
		};
		// The receiver is registered here and again in onStart; onStop unregisters it.
		registerProfileReceiver();

	}

	/**
	 * Preselects the "SelectedProfile" setting, or -1 when it is unset. It does nothing without a
	 * connection, a profile list or a current fragment manager.
	 */
	public void showProfileSelectDialog() {
        SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
		if (connection != null) {
			Long selectedProfile = (Long) AppSettings.getInstance().get("SelectedProfile");
			long profileId = (selectedProfile != null ? selectedProfile.longValue() : -1);
			ProfileList profiles = connection.getProfileList();
			if (profiles != null) {
				DialogFragment newFragment = ProfileSelectDialogFragment.newInstance(profiles, profileId);
				FragmentManager fm = MainController.getInstance().getCurrentFragmentManager();
				if (fm != null) {
					newFragment.show(fm, "dlgProfileSelect");
				}
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LOG.debug("onCreateOptionsMenu()", FileLogger.ZONE_W + FileLogger.ZONE_V);

		optionsMenu = menu;
		inflater.inflate(R.menu.hostlistmenu_actionbar, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Builds the restricted-access alert, the no-computers bar, the list, the swipe container and
	 * the search panel. Their texts come from the controller's message table.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		LOG.debug("onCreateView()", FileLogger.ZONE_V + FileLogger.DEBUG + FileLogger.ZONE_W);
		View fragment = inflater.inflate(R.layout.fragment_host_list, container, false);

		this.restrictedAlertLayout = fragment.findViewById(R.id.restrictedAlert);
		
		if (this.restrictedAlertLayout != null) {
			TextView tv = restrictedAlertLayout
					.findViewById(R.id.restrictedAlertText);
			if (tv != null) {
				String ac = MainController.getInstance().getMessage(
						261);
				// The message text is rendered as HTML, so markup in it is shown as formatting.
				tv.setText(Html.fromHtml(ac));
			}
			restrictedAlertLayout.setClickable(true);
			// Progress is shown on the UI thread before the worker starts. The worker asks the
			// native library for an interrupt page and dismisses the progress on every path. It
			// opens the page only when the call returns 0 and a URL was recorded.
			restrictedAlertLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							MainController mc = MainController.getInstance();
							// rc starts at 0, so a zero native handle skips the native call but
							// still takes the rc == 0 branch below.
							int rc = 0;
							SiteConnectionController connection = mc
									.getConnectionController(false);
							if (connection != null) {
								// The URL is cleared before the native call, so a URL read
								// afterwards can only have been stored during or after this
								// request.
								connection.getCallbacks().setInterruptPageURL(null);
								long nativeObj = connection
										.getNativeController(false);
								if (nativeObj != 0) {
									rc = MainController.getIgnitionLib().doInterruptPage(nativeObj,
											"openCoronadoLearnHow", 0);
								}
							
								MainFlows.Companion f = MainFlows.Companion;
								f.dismissProgress(getTag(), 0);
							
								if (rc == 0) {
									// Page is loaded into connection, pull url
									// out
									String iup = connection
											.getCallbacks().getInterruptPageURL();

									if (iup != null) {
										LOG.debug("CORONADO INTERRUPTPAGE = " + iup, FileLogger.ZONE_V + FileLogger.INFO);
										f.openInterruptPage();
									} else {
										LOG.error("RETRIEVEING CORONADO INTERRUPTPAGE FAILED.", FileLogger.ZONE_V + FileLogger.INFO);
									}

								} else {
									LOG.error("RETRIEVEING CORONADO INTERRUPTPAGE FAILED WITH ERROR CODE: " + rc, FileLogger.ZONE_V + FileLogger.INFO);
								}
							} else {
								MainFlows.Companion.dismissProgress(getTag(), 0);
							}
						}
					};
					MainFlows.Companion fl = MainFlows.Companion;
					fl.showProgress(true, 11, getTag(), 0);
					thread.start();
				}
			});
		}
		
		// All four texts and both button actions are set here, but the bar stays hidden until
		// updateHostList finds a profile with no computers.
		noComputersAlertLayout = fragment.findViewById(R.id.noComputersAlert);
		if (noComputersAlertLayout != null) {
			TextView noComputersAlertTitle = noComputersAlertLayout.findViewById(R.id.noComputersAlertTitle);
			if (noComputersAlertTitle != null) {
                String ac = MainController.getInstance().getMessage(271);
				noComputersAlertTitle.setText(ac);
			}
	
			TextView noComputersAlertDescription = noComputersAlertLayout.findViewById(R.id.noComputersAlertDescription);
			if (noComputersAlertDescription != null) {
                String ac = MainController.getInstance().getMessage(269);
				noComputersAlertDescription.setText(ac);
			}
	
			Button noComputersAlertButton = noComputersAlertLayout.findViewById(R.id.noComputersAlertButton);
			if (noComputersAlertButton != null) {
                String ac = MainController.getInstance().getMessage(104);
				noComputersAlertButton.setText(ac);
	
				noComputersAlertButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						MainActivityImpl.showMainPage(v.getContext());
					}
				});
			}
			
			Button addComputersAlertButton = noComputersAlertLayout.findViewById(R.id.addComputersAlertButton);
			if (addComputersAlertButton != null) {
                String ac = MainController.getInstance().getMessage(549);
				addComputersAlertButton.setText(ac);
	
				addComputersAlertButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						showAddComputerDialog(0);
					}
				});
			}
			
			//Hide 'no computers' bar unless it's needed
			noComputersAlertLayout.setVisibility(View.GONE);
		}
		
		// The adapter itself handles child clicks and item selection, so taps on host rows go to
		// HostAdapter first.
		hostListView = fragment.findViewById(R.id.list_of_computers);
        hostListView.setAdapter(hostAdapter);
        hostListView.setOnChildClickListener(hostAdapter); 
        hostListView.setOnItemSelectedListener(hostAdapter);

		swipeRefreshLayout = fragment.findViewById(R.id.swipeRefreshContainer);
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.solid_middle_blue));
			swipeRefreshLayout.setOnRefreshListener(this);
			// Swipe gestures are measured against the host list, and canChildScrollUp below
			// depends on the layout having that target.
			swipeRefreshLayout.setTargetView(hostListView);
		}

        searchPanel = fragment.findViewById(R.id.floatingSearchPanel);
        setupListHelper(hostListView, searchPanel);
        // Unlike the alert views, the search panel and its edit text are not null-checked, so the
        // layout must contain them.
        EditText editText = searchPanel.findViewById(R.id.floatingSearchPanelEditText);
        editText.setHint(MainController.getInstance().getMessage(60));
        editText.addTextChangedListener(searchTextWatcher);

        View searchPanelDeleteButton = searchPanel.findViewById(R.id.floatingSearchPanelDelete);
        searchPanelDeleteButton.setOnClickListener(this);
        
        // The configuration argument is not read, and the menu is refreshed only when the
        // controller reports an update is needed.
        updateMenuForConfiguration(getResources().getConfiguration());
        
        // Counters restart at zero each time the view is created, while the bundle object itself
        // is kept.
        trackingBundle.putInt(LMITrackHelper.PROP_COMPUTER_REFRESHED_BY_BUTTON, 0);
        trackingBundle.putInt(LMITrackHelper.PROP_COMPUTER_REFRESHED_BY_PULL, 0);
        trackingBundle.putInt(LMITrackHelper.PROP_COMPUTER_REFRESHED_BY_SEARCH, 0);
        trackingBundle.putBoolean(LMITrackHelper.PROP_COMPUTER_USED_SEARCH, false);

		return fragment;
	}

	/**
	 * moreInfoStringId is 0 from the menu and the empty-list button, and -1 or 18 from
	 * DeploymentLinkTask errors. The parameters are set statically before the dialog is shown.
	 */
	public void showAddComputerDialog(final int moreInfoStringId) {
		FragmentManager fm = MainController.getInstance().getCurrentFragmentManager();
		if (fm != null) {
			AddComputerDialog.setDialogParams(moreInfoStringId, getLayerIdString());
			// Reuses a dialog already registered under the same tag instead of creating a second
			// one.
			DialogFragment addComputerFragment = (DialogFragment) fm.findFragmentByTag("DialogFragmentAddComputer");
			if (addComputerFragment == null) {
				addComputerFragment = new AddComputerDialog();
			}
			addComputerFragment.show(fm, "DialogFragmentAddComputer");
		}
	}

	/**
	 * Rebuilds the adapter from a computer list and sets the visibility of the no-computers bar
	 * and the search panel from the result. It then handles a pending shortcut launch intent.
	 */
	public void updateHostList(ComputerList computerList, long profileId) {
		LOG.debug("Computer list is updating locally (updateHostList)", FileLogger.DEBUG + FileLogger.ZONE_W);
		List<Host> hosts = computerList.getComputers();
		boolean computerIsVisible = true;
		boolean userHasProfile = true;
		// Profile id -1 means no profile. The hosts are dropped and a single placeholder with
		// groupId -3 carries the message text instead.
		if (profileId == -1) {
			LOG.debug("User has no profile.", FileLogger.DEBUG + FileLogger.ZONE_W);
			userHasProfile = false;
			hosts.clear();
		}
		LOG.debug("Number of hosts: " + hosts.size(), FileLogger.DEBUG + FileLogger.ZONE_W);
		if (hostAdapter != null) {
			hostAdapter.clearHosts();

			// Sorted before handing to the adapter, so rows arrive in HostNameComparator order.
			Collections.sort(hosts, new HostNameComparator());


			// An empty list with a profile hides the search panel and shows the no-computers bar.
			// A list without a profile keeps both as for a filled list, with the placeholder row
			// shown.
			if (hosts.size() == 0) {
				if (userHasProfile) {
					//Show 'no computers' bar
					computerIsVisible = false;
				} else {
					// Let's add the "no profiles" to the adapter
					Host noProfilesHost = new Host();
					noProfilesHost.groupId = -3;
					noProfilesHost.hostDescription = MainController.getInstance().getMessage(347);
					hostAdapter.addHost(noProfilesHost);
				}
			} else {
				// Let's send hosts to the adapter
				hostAdapter.addHosts2(hosts, true);
			}
			
			updateProfileViews(profileId);
			hostAdapter.notifyDataSetChanged();
		}
		
		if (noComputersAlertLayout != null) {
			noComputersAlertLayout.setVisibility(computerIsVisible ? View.GONE : View.VISIBLE);
		}
		
		if (searchPanel != null) {
			searchPanel.setVisibility(computerIsVisible ? View.VISIBLE : View.GONE);
		}

		MainController mc = MainController.getInstance();
		// Shortcuts are rebuilt from the new adapter contents, with no host or view source given.
		mc.updateShortcuts(null, hostAdapter, null);
		
		clearSearch();
		
		// The cast throws ClassCastException unless getActivity() returns a MainActivityProxy.
		MainActivityImpl mainActivity = (MainActivityImpl)((MainActivityProxy) getActivity()).getImpl();
		if (mainActivity != null)
		{

			// See if a connection should be started from a shortcut.
			Intent intent = mainActivity.getLaunchIntent();
			// Handled only for an ACTION_VIEW intent carrying both the host and type extras. The
			// launch intent is cleared first, so the shortcut runs once even if the list updates
			// again.
			if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.hasExtra("Shortcut Host") && intent.hasExtra("Shortcut Type"))
			{
				mainActivity.clearLaunchIntent();
				
				// See if the shortcut is for an existing computer.
				boolean computerFound = false;
				String notificationMessage = null;
				// Get the LMI ID and original name.
				long lmiId = intent.getLongExtra("Shortcut Host", 0);
				String computerOriginalName = intent.getStringExtra("Shortcut Host Original Name");
				
				// An id of 0, the default when the extra is not a long, or a negative id shows
				// nothing.
				if (lmiId > 0)
				{
					LMITrackHelper.getSingleClientUseSummaryProperties(false)
							.putBoolean(LMITrackHelper.PROP_CSUS_FROMSHORTCUT, true);
					
					// Was the computer found?
					Host computer = hostAdapter.findHost(lmiId);
					if (computer != null)
					{
						computerFound = true;
						
						// Enable the button under some conditions.
						if (computer.hostStatus != 1 && computer.hostStatus != 4)
							notificationMessage = mc.getMessage(355);
						else
						{
							// Get the connection.
							if (mc.getConnectionController(false) != null)
							{
								// Get the connection type from the intent.
								String connectionType = intent.getStringExtra("Shortcut Type");
								// Compared case-insensitively: "FM" opens the file manager, "RC"
								// remote control, and any other value a BGA session.
								if (connectionType.equalsIgnoreCase("FM"))
									MainFlows.Companion.startFileManager(computer, true);
								else if (connectionType.equalsIgnoreCase("RC"))
									MainFlows.Companion.startRemoteControl(computer);
								else
									MainFlows.Companion.startBgaSession(computer);
							}
						}
					}
				
					// If the computer wasn't found use the original computer name in a message.
					if (computerFound == false)
					{
						// For a missing host named "Office-PC", the %COMPUTER% placeholder in the
						// message becomes "Office-PC". Without a name, a generic message is used.
						if (!TextUtils.isEmpty(computerOriginalName))
						{
							notificationMessage = mc.getMessage(498).replace("%COMPUTER%", computerOriginalName);
						}
						else
						{
							notificationMessage = mc.getMessage(54);
						}
					}
				}
				
				// Display the message when necessary.
				if (notificationMessage != null)
				{
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getContext(), notificationMessage, duration);
					toast.show();
				}
			}
		}

	}

	/**
	 * Returns true only for add computer. Profile and refresh are acted on but report false, so
	 * the framework keeps dispatching them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LOG.trace("onOptionsItemSelected: " + item.toString(), FileLogger.ZONE_W + FileLogger.ZONE_X);

		getActivity();

		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.host_list_menu_item_profile:
				showProfileSelectDialog();
                break;
			case R.id.host_list_menu_item_add_computer:
				showAddComputerDialog(0);
                handled = true;
                break;
			case R.id.host_list_menu_item_refresh:
				// This label matches none of refreshHostList's cases, so the list reloads but no
				// refresh counter is increased.
				refreshHostList("options menu item");
                break;
			default:
				break;
		}

        return handled;
	}
	
	@Override
	public void onPause() {
		// The adapter is inactive between onPause and the next onStart.
		hostAdapter.setActive(false);

		super.onPause();
	}

	/**
	 * The add-computer item is visible, enabled and titled only while a connection exists and its
	 * current profile is available. Otherwise it is hidden and disabled.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		LOG.debug("onPrepareOptionsMenu()", FileLogger.ZONE_W + FileLogger.ZONE_V);

		super.onPrepareOptionsMenu(menu);

		if (menu == null)
			return;
		

		MenuItem menuItem = menu.findItem(R.id.host_list_menu_item_add_computer);
		if (menuItem != null) {
	        SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
			if ((connection != null && connection.isCurrentProfileAvailable())) {
				menuItem.setVisible(true);
				menuItem.setEnabled(true);
				String addComputerMenuItem = MainController.getInstance().getMessage(86);
				menuItem.setTitle(addComputerMenuItem);
			} else {
				menuItem.setVisible(false);
				menuItem.setEnabled(false);
			}
		}
	}
	
	@Override
	public String getTitle() {
		return MainController.getInstance().getStringResource(R.string.main_nav_computers);
	}

	@Override
	public void onResume() {
		LOG.trace("onResume()", FileLogger.ZONE_V + FileLogger.DEBUG);
		super.onResume();

		if (isSessionInvalid) {
			return;
		}

		// If we're not active, or the user wasn't previously logged in, bail.
		MainController mc = MainController.getInstance();
		MainActivityImpl mainActivity = mc.getCurrentScreenController();
		// A restart is requested when another login or host list page is open, or when the
		// controller is not ready or the device is not registered. isSessionInvalid then
		// short-circuits later resumes.
		if ((mainActivity != null && mainActivity.hasOtherLoginOrHostListPage(this)) || !mc.isReady() || !mc.isDeviceRegistered()) {
			AppRestartManager.requestRestart(this);
			isSessionInvalid = true;

			return;
		}

        SiteConnectionController connection = mc.getConnectionController(false);

		boolean isPauseTooLongTime = isPausedLongEnough();
		// The preference defaults to true when unset, so the first resume always schedules a load.
		Boolean isListInvalid = isPauseTooLongTime || (Boolean) mc.getPreferenceOr("IsHostListInvalid", true);

        Long lastvalidProfile = (Long) AppSettings.getInstance().get("LastValidProfile");
        final long lastValidProfileId = (lastvalidProfile != null ? lastvalidProfile.longValue() : -1);
        final long currentProfileId = connection != null ? connection.getActualProfileId() : -1;

		// With last valid profile 7 and current 5, a reload of 7 is scheduled. A last valid value
		// of -1 disables the profile comparison, and only the invalid flag then matters.
		if(isListInvalid || (lastValidProfileId != -1 && currentProfileId != lastValidProfileId)) {
			pendingProfileId = lastValidProfileId;
			reloadPending = true;
			
			LOG.debug("It's obvious. We have to load a host list.", FileLogger.DEBUG);
		} else if (hostAdapter != null && connection != null) {
			LOG.debug("We don't have to reload the host list, native side have one.", FileLogger.DEBUG);
			updateHostList(connection.getCurrentComputerList2(), currentProfileId);
			// Expansion is posted to run on a later handler turn, after onResume has returned.
			handler.post(new Runnable() {
				@Override
				public void run() {
					expandAllGroups();
				}
			});
			
			reloadPending = false;
		}

		clearSearch();

		// savedListState is kept after use, so every later resume re-applies it until
		// onSaveInstanceState replaces it.
		if (savedListState != null) {
			this.hostListView.onRestoreInstanceState(savedListState);
		}

		// Select the saved position.
		if (hostListView != null && savedListPosition >= 0) {
			try {
				hostListView.setSelectionFromTop(savedListPosition, savedItemPosition);
				getListHelper().resetTranslation();
			} catch (Exception e) {
				// Ignore failures to restore the position
			}
		}
		savedListPosition = -1;
		savedItemPosition = -1;

		// A load that succeeds later sets the session active again in onSuccess.
		if (isPauseTooLongTime) {
			MainFlows.Companion.setSessionActive(false);
		}
		
		// The activation deferred by clearInput runs here, as on the other pages; it performs a
		// reload scheduled above.
		runPendingResume();
		showScreen();
	}
	
	private void expandAllGroups() {
		expandAllGroup2(false);
	}

	/**
	 * Walks group positions and looks up each group's groupId in the adapter's collapsed set. For
	 * groupIds 1 and 2 with 2 in the set, position 0 expands and position 1 collapses. Passing
	 * true expands every group.
	 */
	private void expandAllGroup2(boolean skipErnabledState) {
		LOG.debug("expandAllGroup() force: " + skipErnabledState, FileLogger.DEBUG + FileLogger.ZONE_W);
		if (hostListView != null) {
			int ngroups = hostAdapter.getGroupCount();
			for (int groupId = 0; groupId < ngroups; groupId++) {
				if (hostAdapter.getGroup(groupId) != null) {
					int groupType = hostAdapter.getGroup(groupId).groupId;
					// Loaded once per group inside the loop, so each group sees the adapter's
					// current collapsed set.
					HashSet<Integer> closedHashSet = hostAdapter.loadCollapsedGroups();
					if(skipErnabledState || !closedHashSet.contains(groupType)) {
						hostListView.expandGroup(groupId);
					} else {
						hostListView.collapseGroup(groupId);
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		LOG.debug("onSaveInstanceState()", FileLogger.DEBUG + FileLogger.ZONE_V);
		// Saved under "aaa" so the adapter can be restored by onCreate.
		savedInstanceState.putParcelable("aaa", hostAdapter);

		// Also store the list and position positions.
		if (hostListView != null) {
			// The fields are updated as well as the bundle, so a resume of this same instance
			// without recreation restores the same scroll position.
			savedListState = hostListView.onSaveInstanceState();
			savedListPosition = hostListView.getFirstVisiblePosition();
			View firstItem = hostListView.getChildAt(0);
			// Stored as the first child's top offset, with 0 when no child is laid out; a first
			// child at top -37 gives -37.
			savedItemPosition = (firstItem != null ? firstItem.getTop() : 0);
			
			savedInstanceState.putParcelable("listState", savedListState);
			savedInstanceState.putInt("listPosition", savedListPosition);
			savedInstanceState.putInt("itemPosition", savedItemPosition);
		}
			
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Dismisses progress, then cancels and unregisters the task if it is still known. When it was
	 * the outstanding host list request, the list is replaced by a single refresh placeholder with
	 * groupId -4.
	 */
	@Override
	public void onReference(long taskId) {
        MainController mc = MainController.getInstance();
		BaseAsyncTask task = mc.getTask(taskId);
		MainFlows.Companion.dismissProgress(getLayerIdString(), taskId);
		if (task != null) {
			task.cancel(true);
            mc.removeFinishedTask(task);
		}
		
		if (taskId == pendingRequestId && hostAdapter != null) {
			hostAdapter.clearHosts();
			Host refreshHost = new Host();
			refreshHost.groupId = -4;
			refreshHost.hostDescription = mc.getMessage(256);
			hostAdapter.addHost(refreshHost);
			hostAdapter.notifyDataSetChanged();
		}
	}



	/**
	 * Activates the adapter before super.onStart, matching the deactivation in onPause. It then
	 * fetches the profile list when none is held and registers the profile receiver.
	 */
	@Override
	public void onStart() {
		collapsedGroupKeys.clear();
		hostAdapter.setActive(true);
		super.onStart();

		// Restart when the session is no longer valid.
		if (!MainController.getInstance().isReady())
		{
			AppRestartManager.requestRestart(this);
			isSessionInvalid = true;
			return;
		}
		
        SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
		if (connection != null && !connection.hasProfileList()) {
			connection.startProfileListTask(getLayerIdString(), false);
		}

		registerProfileReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();

		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. Such failures are only logged.
			getActivity().unregisterReceiver(profileReceiver);
		} catch (Exception e) {
			String msg = e.getMessage();
			LOG.error(msg, FileLogger.DEBUG + FileLogger.ZONE_V);
		}
	}

	/**
	 * Calls the base check first and keeps its result. It then focuses the list when no search is
	 * active and either schedules the pending reload or just refreshes host statuses.
	 */
	@Override
	public boolean isValidRsaId(String securityKey) {
		boolean isValid = super.isValidRsaId(securityKey);

		if (hostAdapter == null || hostAdapter.getSearchText() == null || hostAdapter.getSearchText().length() == 0) {
			if (hostListView != null) {
				hostListView.requestFocus();
			}
		}

		if (reloadPending) {
			// Copied now, so a later change to pendingProfileId does not alter what this runnable
			// loads.
			long reloadProfileId = pendingProfileId;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LOG.debug("The host list of " + reloadProfileId + " profile should be reloaded.", FileLogger.DEBUG);
					SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
					// Retries every 500 ms until the connection is ready and no LoadHostListTask
					// is running, while the screen is active and the reload is still pending.
					if (connection == null ||
							!connection.isLoggedIn() ||
							connection.hasRunningTask(getTag(), LoadHostListTask.class.getName())) {
						LOG.debug("But a host list loading is in progress.", FileLogger.DEBUG);
						if (isActive() && reloadPending) {
							handler.postDelayed(this, 500);
						}
						return;
					}
					
					if (!isActive() || !reloadPending) {
						LOG.debug("The computer list page isn't in focus or reloading became unnecessary.", FileLogger.DEBUG);
						return;
					}
					
					// Cleared before loading, so a second scheduled runnable finds nothing pending
					// and does not start another load.
					reloadPending = false;
					
					Long lastvalidProfile = (Long) AppSettings.getInstance().get("LastValidProfile");
			        final long lastValidProfileId = (lastvalidProfile != null ? lastvalidProfile.longValue() : -1);
					
			        // If a load of profile 9 succeeded while a reload of 7 waited,
			        // LastValidProfile is 9 and this reload is dropped.
			        if (lastValidProfileId == reloadProfileId) {
						loadHostList2(reloadProfileId, false, false, false, false);
			        } else {
						LOG.debug("The reloading is skipped this time because a new valid profile has been stored.", FileLogger.DEBUG);
			        }
				}
			}, 500);
		}
		else if (hostAdapter != null) {
			// With no reload pending, the existing rows only get their status refreshed.
			hostAdapter.refreshStatus();
		}

		if (MainController.getInstance().isMenuUpdateNeeded()) {
			MainActivityImpl mainActivity = MainController.getInstance().getCurrentScreenController();
			if (mainActivity != null) {
				mainActivity.requestMenuRefresh(optionsMenu, true);
			}
		}

		return isValid;
	}

	/**
	 * Button types 3, 4 and 6 start a file manager, remote control or BGA session for a host with
	 * status 1 or 4. Type 2 loads host details, and any other type is ignored.
	 */
	@Override
	public void onHostSelected2(int buttonType, Host host) {
		LOG.trace("onHostSelected(" + buttonType + "," + host.toString() + ")", FileLogger.ZONE_X);
		getActivity();
		// 0 when getActivity() is null. Up to 8 open connections a new one may start; at 9 the limit dialog
		// is shown.
		int connectionCount = getActivity() != null ?
			(  (MainActivityImpl) ((MainActivityProxy) getActivity()).getImpl() ).getOpenConnectionCount() : 0;
		
		switch (buttonType) {
		case 3:
		case 4:
        case 6:
			if (host.hostStatus != 1 && host.hostStatus != 4) {
				return;
			}
			
			if (connectionCount < 9) {
				MainController mc;
				String viewSource;				
				if (buttonType == 3) {
					MainFlows.Companion.startFileManager(host, true);
					mc = MainController.getInstance();
					viewSource = "FM";
				} else if (buttonType == 4)
				{
					MainFlows.Companion.startRemoteControl(host);
					mc = MainController.getInstance();
					viewSource = "RC";
				}
				else {
					MainFlows.Companion.startBgaSession(host);
					mc = MainController.getInstance();
					viewSource = "BGA";
				}
				// Each started session is recorded in the shortcuts with its source label "FM",
				// "RC" or "BGA".
				mc.updateShortcuts(host, getHostAdapter(), viewSource);
			} else {
				MainActivityImpl.showMaxConnectionsDialog((LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getActivity());
			}
			break;

		case 2:
			SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
			if (connection != null) {
				connection.startHostDetailsTask(host, getTag(), true);
			}
			break;
		}
	}
	
	/**
	 * Updates the adapter's operation visibility before the base check runs.
	 */
	@Override
	public boolean isValidPasscode(String securityKey)
	{	
		hostAdapter.updateOperationsVisibility(hostListView, null, null, false);
		return super.isValidPasscode(securityKey);
	}

	@Override
	public void onClick(View v) {
		LOG.trace("onClick()", FileLogger.ZONE_X);
		// Respond to clicks from various widgets.
		switch (v.getId()) {
		// Clearing the text fires the search watcher with an empty string. The explicit
		// clearSearch and expansion then settle the adapter and group state.
		case R.id.floatingSearchPanelDelete:
			EditText searchPanelEditText = searchPanel.findViewById(R.id.floatingSearchPanelEditText);
			if (searchPanelEditText != null) {
				searchPanelEditText.setText("");
				hostAdapter.clearSearch();
	            
	            expandAllGroups();
			}
			break;
		}
	}

	/**
	 * setText is skipped when the field is already empty, so the watcher does not fire and mark
	 * search as used for tracking.
	 */
	private void clearSearch() {
		if (searchPanel != null) {
			EditText searchPanelEditText = searchPanel.findViewById(R.id.floatingSearchPanelEditText);
			if (searchPanelEditText != null && searchPanelEditText.length() > 0) {
				searchPanelEditText.setText("");
			}
		}
		if (hostAdapter != null) {
			hostAdapter.clearSearch();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		updateMenuForConfiguration(newConfig);
	}

	private void updateMenuForConfiguration(Configuration config) {
		MainController mc = MainController.getInstance(); 
		if (mc.isMenuUpdateNeeded()) {
			MainActivityImpl ma = MainController.getInstance().getCurrentScreenController();
			if (ma != null) {
				ma.requestMenuRefresh(optionsMenu, true);
			}
		}
	}
	
	/**
	 * Each collapse and each expand adds the list helper as a pre-draw listener on the list's view
	 * tree observer.
	 */
	@Override
	public void onGroupCollapsed(int groupId) {
		hostListView.getViewTreeObserver().addOnPreDrawListener(getListHelper());
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		hostListView.getViewTreeObserver().addOnPreDrawListener(getListHelper());
	}
	
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	try {
    		if ((keyCode == KeyEvent.KEYCODE_F || keyCode == KeyEvent.KEYCODE_I ||
    				keyCode == KeyEvent.KEYCODE_M ||
    				keyCode == KeyEvent.KEYCODE_R) && hostListView.isFocused()) {
				// we store here the lmi id as a string value, so we first need to parse it
				long id = Long.parseLong(hostAdapter.getSelectedHostId());
    			onHostSelected2(
    					keyCode == KeyEvent.KEYCODE_R ? 4 
    					: keyCode == KeyEvent.KEYCODE_F ? 3 
    					: keyCode == KeyEvent.KEYCODE_M ? 6 
    					: 2,
    							hostAdapter.findHost(id));
    		}
    	} catch (Exception e) {
    	}
    	return false;
    }
	
	/**
	 * Listens for the profile-selected action only when the receiver exists. Failures, such as
	 * having no activity, are ignored.
	 */
	private void registerProfileReceiver() {
		if (profileReceiver != null) {
			try {
				IntentFilter filter = new IntentFilter("DialogFragmentProfileSelect.PROFILE_SELECTED");
				getActivity().registerReceiver(profileReceiver, filter);
			} catch (Exception e) {
				// Ignore registration failures
			}
		}
	}

	private void applyCurrentProfile() {
		SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
		if (connection != null) {
			updateProfileViews(connection.getActualProfileId());
		}
	}
	
	/**
	 * Stores whether the profile is enabled as "isCentralProfile" and refreshes the alerts flag
	 * and menu. The restricted alert shows only with alerts and at least one host, and the
	 * add-computers button shows whenever there are alerts.
	 */
	private void updateProfileViews(long profileId) {
		// Check to see if the user has restricted access to this profile
		boolean hasAlerts = false;
		boolean hasAlertsFeature = false;
		SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
		if (connection != null) {
			hasAlerts = connection.hasAlerts();
			hasAlertsFeature = connection.isProfileEnabled(profileId);
		}
		
		MainController mc = MainController.getInstance();
		mc.setPreference("isCentralProfile", hasAlertsFeature);
		
		refreshHasAlertsFlag(true);
		
		// Set or remove the alert at top of the list
		if (restrictedAlertLayout != null) {
			restrictedAlertLayout.setVisibility((hasAlerts && hostAdapter.hasHosts()) ? View.VISIBLE : View.GONE);
		}
		if (noComputersAlertLayout != null) {
			Button addComputersAlertButton = noComputersAlertLayout.findViewById(R.id.addComputersAlertButton);
			if (addComputersAlertButton != null) {
				if (hasAlerts) {
					addComputersAlertButton.setVisibility(View.VISIBLE);
				} else {
					addComputersAlertButton.setVisibility(View.GONE);
				}
			}
		}
		// The action bar's subtitle (getSubtitle) names the profile now shown.
		showScreen();
	}
	
	/**
	 * Posts through the swipe layout's own handler, so it can be called from any thread. It does
	 * nothing while the layout is not attached and has no handler.
	 */
	@Override
	public void setSwipeEnabled(final boolean enabled) {
		if (swipeRefreshLayout != null && swipeRefreshLayout.getHandler() != null) {
			//On the UI thread!!
			swipeRefreshLayout.getHandler().post(new Runnable() {
				@Override
				public void run() {
					swipeRefreshLayout.setRefreshing(enabled);
				}
			});
		}
	}

    /**
     * Acts only on tasks the controller still knows. It then branches on task type and parameter
     * count: host list, host details, profile list and deployment link. Any other combination just
     * removes the task.
     */
    @Override
    public void onSuccess(long taskId, Object... params) {
        LOG.trace("onTaskSuccess(" + taskId + ", " + params + ")", FileLogger.ZONE_W + FileLogger.DEBUG);

        MainController mc = MainController.getInstance();
        BaseAsyncTask task = mc.getTask(taskId);
        if (task == null) {
            return;
        }

        // A Boolean true in the second-to-last slot keeps the progress dialog open. With params
        // [list, 5L, true, false] it stays, while a two-element array has the ComputerList there
        // and dismisses it.
        if (task instanceof LoadHostListTask && params != null && params.length >= 2) {
            if (!(params[params.length - 2] instanceof Boolean) ||
                    ((Boolean) params[params.length -2]).booleanValue() == false) {
                MainFlows.Companion.dismissProgress(getLayerIdString(), taskId);
            }
            
            pendingRequestId = 0;

            ComputerList computerList = (ComputerList) params[0];
            Long profileId = (Long) params[1];
            boolean hasProfiles = (profileId != null || (computerList != null && computerList.getComputers() != null && computerList.getComputers().size() > 0));
            if (hasProfiles) {
                // Profile id -1 only refreshes the menu when needed. A real profile refreshes the
                // alerts flag when the last parameter is true, and becomes the stored last valid
                // profile.
                if (profileId == -1) {
                	if (MainController.getInstance().isMenuUpdateNeeded()) {
	            		MainActivityImpl mainActivity = mc.getCurrentScreenController();
	            		if (mainActivity != null)
	            			mainActivity.requestMenuRefresh(optionsMenu, true);
                	}
                } else {
                	if (params[params.length - 1] instanceof Boolean &&
                			((Boolean) params[params.length - 1]).booleanValue() == true) {
                		refreshHasAlertsFlag(true);
                	}
                	// onResume, the profile receiver and the delayed reload all compare against
                	// this stored value.
                	AppSettings.getInstance().put("LastValidProfile", profileId);
                }
                
                updateHostList(computerList, profileId);
                
                expandAllGroups();
                
                // Loading profile 5 after profile 3 scrolls to the top, while reloading profile 5
                // keeps the scroll position.
                boolean scrollToTop = profileId == lastProfileId ? false : true;
                lastProfileId = profileId;

            	// Scroll to top for new profile
                if (scrollToTop && hostListView != null) {
                	hostListView.setSelectionFromTop(0, 0);
                	getListHelper().resetTranslation();
                }
                
                mc.setPreference("IsHostListInvalid", false);
                // A loaded list makes the session active again (a long pause marked it inactive).
                MainFlows.Companion.setSessionActive(true);
				setSwipeEnabled(false);

                mc.removeFinishedTask(task);
            }  else {
        		// Returns early, so the task is not removed and the onboarding check below is not
        		// reached.
        		mc.setPreference("IsHostListInvalid", true);
        		return;
            }
        } else if (task instanceof LoadHostDetailsTask && params != null && params.length == 1) {

            MainFlows.Companion.dismissProgress(getLayerIdString(), taskId);

            Host host = (Host) params[0];
            if (hostAdapter == null) {
                return;
            }
            // Host details open in their own activity, with the host passed as the "HOST" extra.
            Intent intent = new Intent(getActivity(), HostDetailsActivity.class);
            intent.putExtra("HOST", host);
            getActivity().startActivity(intent);

            mc.removeFinishedTask(task);
        } else if (task instanceof LoadProfileListTask && params != null && params.length == 2) {

            MainFlows.Companion.dismissProgress(getLayerIdString(), taskId);

            SiteConnectionController connection = MainController.getInstance().getConnectionController(false);
			if (connection != null) {
				// The new profile list is stored before applyCurrentProfile, which reads profile
				// state through the connection.
				connection.setProfileList((ProfileList) params[0]);
				applyCurrentProfile();
				clearSearch();
			}

            mc.removeFinishedTask(task);
        } else if (task instanceof DeploymentLinkTask && params != null && params.length == 1) {

            MainFlows.Companion.dismissProgress(getLayerIdString(), taskId);

            FeedbackUtil.shareText((String) params[0]);
        } else {
            mc.removeFinishedTask(task);
        }
        
        // The first successful profile or host list load shows onboarding type 0 once. This
        // happens only when onboarding is enabled and the screen is present, not finishing and
        // without an overlay, and the preference then blocks repeats.
        if (task instanceof LoadProfileListTask || task instanceof LoadHostListTask) {
        	BaseActivityImpl mainActivity = MainController.getInstance().getCurrentScreenController();
        	if (!AppInfo.isOnboardingDisabled() && mainActivity != null && !mainActivity.isOverlayShown() && !mainActivity.isFinishing()) {
	        	boolean alreadyShown = (Boolean) mc.getPreferenceOr("FirstTimeOnboardingCompListShown", false);
	        	if (!alreadyShown) {
	    			mc.setPreference("FirstTimeOnboardingCompListShown", true);
	    			Bundle arguments = new Bundle();
	    			arguments.putInt("TYPE", 0);
	    			MainFlows.Companion.showOnboarding(getActivity(), arguments);
	        	}
        	}
        }
    }

	@Override
	public void onRefresh() {
		// Receives a refresh from the SwipeableRefreshLayout
		refreshHostList("pull");
	}
	
	/**
	 * Uses the "SelectedProfile" setting and does nothing when it is unset. Every route starts the
	 * spinner and loads as a pull request.
	 */
	private void refreshHostList(String refreshedBy) {
		LOG.debug("REFRESHING THE HOST LIST", FileLogger.DEBUG + FileLogger.ZONE_V);
		
      	Long profileID = (Long) AppSettings.getInstance().get("SelectedProfile");
      	if (profileID != null) {
			setSwipeEnabled(true);
			loadHostList2(profileID, false, false, true, false);
			
			int refreshedByReasonNumber = 0;
			// "menu" increments the search counter, "button" the button counter and "pull" the
			// pull counter. Any other label returns after the load has started, counting nothing.
			switch (refreshedBy) {
				case "menu" :
                    refreshedByReasonNumber = 1;
					break;
				case "button" :
                    refreshedByReasonNumber = 0;
					break;
				case "pull":
                    refreshedByReasonNumber = 2;
					break;
                default:
                    return;
			}
			
			switch( refreshedByReasonNumber ) {
                case 0 :
                    LMITrackHelper.increase(this.trackingBundle,  LMITrackHelper.PROP_COMPUTER_REFRESHED_BY_BUTTON);
                    break;
                case 1:
                    LMITrackHelper.increase(this.trackingBundle,  LMITrackHelper.PROP_COMPUTER_REFRESHED_BY_SEARCH);
                    break;
                case 2:
                    LMITrackHelper.increase(this.trackingBundle, LMITrackHelper.PROP_COMPUTER_REFRESHED_BY_PULL);
                    break;
            }
      	}
	}

	@Override
    public void onProgress(long taskId, int progress) {
		String layerId = getLayerIdString();
		MainFlows.Companion.updateProgress(layerId, taskId, progress);		
	}

    @Override
    public void onError(long taskId, Object... params) {
        // The error code is params[0] as a Long, or 0 when absent or null; it is logged in hex.
        long hrError = (params != null && params.length > 0 && params[0] != null ? (Long) params[0] : 0);
        LOG.trace(String.format("onTaskFailed(" + taskId + ", 0x%X)", hrError), FileLogger.ZONE_W + FileLogger.DEBUG);

        MainController mc = MainController.getInstance();
        BaseAsyncTask task = mc.getTask(taskId);
        
        // Progress stays open only for a host list task whose last parameter is Boolean true.
        // Every other failure dismisses it.
        if (!(task instanceof LoadHostListTask && params != null && params.length > 0 && 
        		params[params.length - 1] instanceof Boolean &&
        				((Boolean) params[params.length - 1]).booleanValue() == true)) {
            MainFlows.Companion.dismissProgress(getLayerIdString(), taskId);
        }
        
        if (task instanceof LoadHostListTask) {
			swipeRefreshLayout.setRefreshing(false);
            // The first code reloads the last valid profile with the cache invalidated. The next
            // three codes are silently accepted. Anything else that is not a session error is
            // reported, formatted as hex: an error of 255 becomes "ErrorCode: 0xFF".
            switch ((int)hrError) {
                case -1073741821:
                    LOG.debug("The error is dismissed because the user has just cancelled Profile change with Extra Security", FileLogger.ZONE_W + FileLogger.INFO);
                    Long lastValidProfile = (Long) AppSettings.getInstance().get("LastValidProfile");
                    if (lastValidProfile != null) {
                        loadHostList2(lastValidProfile.longValue(), true, false, false, false);
                    } 
					break;
                case -1073741819:
                case 6:
                case 40:
                    break;
                default:
                    if (!ErrorHandler.isSessionError((int)hrError)) {
                        mc.getSettingsStore().reportMessageWithTicket(String.format("ErrorCode: 0x%X", hrError), null);
                    }
                    break;
            }
        } else if (task instanceof LoadHostDetailsTask) {
            SiteConnectionController connection = mc.getConnectionController(false);

            // Native error details are only added to the debug log, and they stay null without a
            // connection.
            String extended = null;
			if (connection != null) {
				extended = MainController.getIgnitionLib().getErrorDetails(connection.getNativeController(false));
			}
            String error = "onLoadHostDetailsFailure (" + hrError + " - " + extended;
            LOG.debug(error, FileLogger.DEBUG);
            switch ((int)hrError) {
                case -1073741819:
                case 40:
                    break;
                default:
                    if (!ErrorHandler.isSessionError((int)hrError)) {
                        mc.getSettingsStore().reportMessageWithTicket(String.format("ErrorCode: 0x%X", hrError), null);
                    }
                    break;
            }
        } else if (task instanceof LoadProfileListTask) {	
        } else if (task instanceof DeploymentLinkTask) {
			// Reopens the add-computer dialog, passing 18 through for that code and -1 for every
			// other failure.
			if ((int)hrError != 18) {
                showAddComputerDialog(-1);
			} else {
                showAddComputerDialog(18);
			}
        	
        }

        
        
        // A code of 40 from host details reloads the selected profile's list. It is then reset to
        // 0 so the check below cannot match it.
        if ((int)hrError == 40 && task instanceof LoadHostDetailsTask) {
			Long selectedProfile = (Long) AppSettings.getInstance().get("SelectedProfile");
			if (selectedProfile != null) {
				reloadHostListForProfile(selectedProfile.longValue(), false);
			}
			hrError = 0;
        }
        
        // For tasks other than host details, this code marks the session inactive and dismisses
        // progress by tag and task start time. Error code 49 is reported for every task type.
        if ((int)hrError == -1073741819) {
			if (!(task instanceof LoadHostDetailsTask)) {
				MainFlows.Companion flows = MainFlows.Companion;
				flows.setSessionActive(false);
	            flows.dismissProgress(getTag(), task.getStartTime());
			}
			
            MainController.getSettings().reportErrorCode(49);
        }

        // Every failure path ends by unregistering the task.
        mc.removeFinishedTask(task);
    }

	/**
	 * Reports false when there is no swipe layout, so the list is never treated as scrollable
	 * then.
	 */
	@Override
	public boolean canChildScrollUp() {
		return swipeRefreshLayout != null && swipeRefreshLayout.canChildScrollUp();
	}

}
