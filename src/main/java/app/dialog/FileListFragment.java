/*
 * Shows one file-manager panel, local, files-source or remote host, in a list with a breadcrumb,
 * selection and swipe-to-refresh. On first creation onCreate builds the panel through FileManager
 * from the "fm_params" argument and keeps its panelId and a taskId whose value also encodes the
 * panel kind; both are restored from saved state on recreation. Navigation goes to the native
 * library through changeDirectory, and onListUpdated syncs the breadcrumb and calls
 * refreshListView. refreshListView recomputes which file operations are disabled and pushes that
 * to the main screen. Button, sheet and key commands all end in runCommand, and onDestroy removes
 * the adapter and destroys the native panel.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mivilin.ignition.android.model.FMFilesParams;
import com.mivilin.ignition.android.model.FMHostParams;
import com.mivilin.ignition.android.model.FMLocalParams;
import com.mivilin.ignition.android.model.LMIFile;
import com.mivilin.ignition.android.nativeif.IIgnitionLib;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.adapter.BreadCrumb;
import com.mivilin.ignition.android.ui.component.CustomSwipeRefreshLayout;
import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.MainActivityProxy;
import com.mivilin.ignitionpro.android.R;

import app.bga.FileManager;
import app.bindings.ButtonBarBaseBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.bindings.SortOptionsBinding;
import app.controller.MainController;
import app.controller.MainFlows;
import app.device.FmContextParams;
import app.filetransfer.FileUtils;
import app.filetransfer.MediaStoreFileSource;
import app.hosts.FileListModel;
import app.hosts.FlaggedTask;
import app.prefs.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A fragment that shows the contents of a local or remote file system.
 */

public class FileListFragment extends TaskFragment
		implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnKeyListener,
		BreadCrumb.BreadCrumbItemClickListener, GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, View.OnTouchListener, AdapterView.OnItemLongClickListener,
		SwipeChildCallback, SwipeRefreshLayout.OnRefreshListener {

	private static final FileLogger.TagLogger log = FileLogger.createTagLogger("FragmentFileList");
	/**
	 * Ids of the file-operation sheet buttons to disable; rebuilt from scratch by
	 * enableOrDisableOperations and read by showFileOperationsSheet.
	 */
	private ArrayList<Integer> disabledButtonIds = new ArrayList<Integer>();
	/**
	 * Ids of the main screen's bottom menu items to disable; a copy is handed to the activity in
	 * updateScreenAdapter.
	 */
	private ArrayList<Integer> disabledBottomIds = new ArrayList<Integer>();

	/**
	 * Per-operation usage counts keyed by LMITrackHelper property names, zeroed in onCreate and
	 * incremented in runCommand and the new-folder menu item; they are not written to the saved
	 * state, so a recreated fragment starts again from zero.
	 */
	private Bundle counters = new Bundle();

	private ListView listView;
	private LinearLayout rootLayout;
	private LinearLayout noFilesLayout;
	private CustomSwipeRefreshLayout swipeRefresh;
	/**
	 * Zero means no panel was created; onDestroy skips panel teardown in that case.
	 */
	private long panelId = 0;

	/**
	 * Stays false until the first onListUpdated, so refreshListView does not show the "no files"
	 * layout before any listing has arrived.
	 */
	private boolean listUpdated = false;

	/**
	 * Item id seen on the previous ACTION_DOWN in onTouch; -1 before any touch.
	 */
	private long lastItemId = -1;

	/**
	 * Whichever bottom sheet (sorting or file operations) is currently shown; runCommand and
	 * onSortOptionSelected dismiss it and set it back to null.
	 */
	private BottomSheetDialog bottomSheet = null;

	/**
	 * Sends a directory change to the native library unless the breadcrumb already shows pPath.
	 * With pIgnoreEmpty true the change is always sent. Example: breadcrumb "/sdcard" and pPath
	 * "/sdcard" gives no call, while pPath "/sdcard/Music" does. If the view, and so the
	 * breadcrumb, does not exist yet, nothing is sent. Both return paths yield null.
	 */
	public String changeDirectory(final String pPath, boolean pIgnoreEmpty) {
		log.logBanner("FILE MANAGER CHANGES DIRECTORY");
		boolean refreshDirList = false;

		if (!pIgnoreEmpty) {
			BreadCrumb breadCrumb = getBreadCrumb();
			if (breadCrumb != null) {
				String breadCrumbPath = breadCrumb.getPath();
				// The three tests together mean "the two paths differ", counting a null or ""
				// breadcrumb path as empty; a null pPath against an empty breadcrumb counts as
				// equal.
				boolean bradCrumbPathEmptyAndNotPathEmpty =
						pPath == null && breadCrumbPath != null && !breadCrumbPath.equals("");
				boolean bradCrumbEmptyAndNotEmpty =
						pPath != null && (breadCrumbPath == null || breadCrumbPath.equals("")
						);
				boolean breadCrumbPathNotEqualsPath =
						pPath != null && breadCrumbPath != null && !breadCrumbPath.equals(pPath);

				if (bradCrumbPathEmptyAndNotPathEmpty || bradCrumbEmptyAndNotEmpty || breadCrumbPathNotEqualsPath) {
					refreshDirList = true;
				}
			}
		} else {
			refreshDirList = true;
		}

		if (refreshDirList) {
			String[] pErrorCode = new String[1];
			// An empty or null target falls back to the drive list, and the library is still told
			// to change to "".
			if (TextUtils.isEmpty(pPath)) {
				log.warning("Can't change directory because the given path is NULL! Falling back to drive list.",
						FileLogger.VERBOSE + FileLogger.ZONE_X);
				showDriveList();
				MainController.getIgnitionLib().fmChangeDirectory(panelId, "", pErrorCode);
				return null;
			}

			// Without an adapter for this panel the change is silently skipped.
			FileListModel adapter = FileManager.getInstance().getPanelAdapter(panelId);

			if (adapter != null) {

				// The library call runs under the adapter's monitor, so it cannot overlap any
				// other code that synchronizes on the same adapter object.
				synchronized (adapter) {
					MainController.getIgnitionLib().fmChangeDirectory(panelId, pPath, pErrorCode);
				}
			}
		}
		return null;
	}

	// This returns true, if at least one of the counters has value bigger than 0
	public boolean hasNonZeroCounter() {
		// Entries that are not Integer are skipped, so a Bundle holding only other types counts as
		// all zero.
		if (counters != null) {
			Set<String> keys = counters.keySet();
			for (String key : keys) {
				Object o = counters.get(key);
				if (o instanceof Integer) {
					int value = (Integer) o;
					if (value > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns null before onCreateView, after the view is destroyed, or when the view with that id
	 * is not a BreadCrumb; changeDirectory and onListUpdated check for that, and isValidRsaId and
	 * isValidPasscode do not.
	 */
	public BreadCrumb getBreadCrumb() {
		final View root = getView();
		if (root == null)
			return null;
		View v = getView().findViewById(R.id.filelist_breadcrumb);
		if (v != null && v instanceof BreadCrumb)
			return (BreadCrumb) v;
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Same keys as onSaveInstanceState; onCreate and onCreateView read them as well, so
		// whichever callback runs sees the restored values.
		if (savedInstanceState != null) {
			taskId = savedInstanceState.getLong("aaa");
			subtitle = savedInstanceState.getString("aab");
			panelId = savedInstanceState.getLong("aac");
			disabledBottomIds = savedInstanceState.getIntegerArrayList("aad");
			disabledButtonIds = savedInstanceState.getIntegerArrayList("aae");
		}
		// Invalidates the adapter's list so the restored or newly created panel is reloaded.
		refreshListView(null, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		log.logBanner(savedInstanceState == null ? "CREATING A FILE LIST FRAGMENT" : "RECREATING A FILE LIST FRAGMENT");
		log.trace("onCreate", FileLogger.WARNING + FileLogger.ZONE_V);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// at first, the arguments need to be parsed in case when the activity isn't restored

		Bundle args = getArguments();
		FMLocalParams fmLocalParams = null;
		FMFilesParams fmFilesParams = null;
		FMHostParams fmHostParams = null;

		String parentFragmentTag = "";
		long refFmId = -1;

		if (args != null) {
			// With arguments present, taskId starts at -1 and takes the "selectedhost" string only
			// if it parses as a long; a bad number leaves -1.
			taskId = -1L;
			try {
				final String sTaskId = args.getString("selectedhost");
				if (sTaskId != null)
					taskId = Long.valueOf(sTaskId);
			} catch (NumberFormatException nfe) {
				// ignore
			}

			// The panel kind follows from the Parcelable's class; an FmContextParams is turned
			// into FMHostParams from its key/value map, so it takes the host-panel path below.
			Parcelable tmp = args.getParcelable("fm_params");
			if (tmp instanceof FMLocalParams) {
				fmLocalParams = (FMLocalParams) tmp;
			} else if (tmp instanceof FMFilesParams) {
				fmFilesParams = (FMFilesParams) tmp;
			} else if (tmp instanceof FMHostParams) {
				fmHostParams = (FMHostParams) tmp;
			} else if (tmp instanceof FmContextParams) {
				final FMHostParams hostParamsFromIntent = new FMHostParams(
						((FmContextParams) tmp).getAllParamsAsHashMap()
				);
				fmHostParams = hostParamsFromIntent;
			}

			parentFragmentTag = args.getString("parentFragmentTag");
			refFmId = args.getLong("referenceID");
		}

		// On recreation the panel already exists under the saved panelId, so no new panel is
		// created.
		if (savedInstanceState != null) {
			taskId = savedInstanceState.getLong("aaa");
			subtitle = savedInstanceState.getString("aab");
			panelId = savedInstanceState.getLong("aac");
			disabledBottomIds = savedInstanceState.getIntegerArrayList("aad");
			disabledButtonIds = savedInstanceState.getIntegerArrayList("aae");
		} else {
			// first time create
			FileManager fm = FileManager.getInstance();
			// Host panels take the computer id when positive, otherwise the host id string when it
			// parses to a positive number; any exception keeps the earlier taskId. Local panels
			// get 0 and files panels -2, which isLocalPanel, isFilesParams and isHostPanel rely
			// on. With none of the three params, panelId stays 0.
			if (fmHostParams != null) {
				subtitle = fmHostParams.getMachine();
				try {

					if (fmHostParams.getComputerID() > 0) {
						taskId = fmHostParams.getComputerID();
					} else {
						long lTaskId = Long.parseLong(fmHostParams.getHostId());
						if (lTaskId > 0) {
							taskId = lTaskId;
						}
					}
				} catch (Exception e) {
					// ignore
				}

				// Cast to Long, so the stored "LastValidProfile" value must be a Long or absent.
				Long profileId = (Long) AppSettings.getInstance().getValue("LastValidProfile");

				panelId = fm.createHostPanel(getTag(), parentFragmentTag, refFmId, fmHostParams, taskId, profileId);

			} else if (fmLocalParams != null) {
				subtitle = MainController.getInstance().getRawMessage(30);
				taskId = 0L;
				panelId = fm.createLocalPanel(getTag(), fmLocalParams);
			} else if (fmFilesParams != null) {
				subtitle = fmFilesParams.getFriendlyName();
				taskId = -2L;
				panelId = fm.createFilesPanel(getTag(), parentFragmentTag, refFmId, fmFilesParams);
			}
		}

		// Registers with the same "FragmentFileList" tag that startTask passes to hostLogout2 for
		// positive task ids.
		MainController.getInstance().registerHostUsage(taskId, "FragmentFileList");

		// Every counter is put at 0 up front so LMITrackHelper.increase and hasNonZeroCounter find
		// each key present.
		counters.putInt(LMITrackHelper.PROP_FM_COPY_COUNT, 0);
		counters.putInt(LMITrackHelper.PROP_FM_MOVE_COUNT, 0);
		counters.putInt(LMITrackHelper.PROP_FM_DELETE_COUNT, 0);
		counters.putInt(LMITrackHelper.PROP_FM_RENAME_COUNT, 0);
		counters.putInt(LMITrackHelper.PROP_FM_UPDATE_COUNT, 0);
		counters.putInt(LMITrackHelper.PROP_FM_EMAIL_COUNT, 0);
		counters.putInt(LMITrackHelper.PROP_FM_OPENED_FILE_COUNT, 0);
		counters.putInt(LMITrackHelper.PROP_FM_FOLDER_CREATE_COUNT, 0);
	}

	public long getPanelId() {
		return panelId;
	}

	public ListView getListView() {
		return listView;
	}

	public Bundle getCounters() {
		return counters;
	}

	@Override
	public void onCreateOptionsMenu(Menu aMenu, MenuInflater aMenuInflater) {
		log.trace("onCreateOptionsMenu()", FileLogger.ZONE_V + FileLogger.VERBOSE);
		// The menu resource depends on MainController's network-unavailable flag;
		// onOptionsItemSelected and onPrepareOptionsMenu handle items of either resource by id.
		if (MainController.getInstance().isNetworkUnavailable()) {
			aMenuInflater.inflate(R.menu.filelistmenu_actionbar, aMenu);
		} else {
			aMenuInflater.inflate(R.menu.filelistmenu, aMenu);
		}

		super.onCreateOptionsMenu(aMenu, aMenuInflater);
	}

	/**
	 * Needs a live view whose list adapter is a FileListModel. It returns enterFolder's result, so
	 * a plain file, for which enterFolder returns false, yields false.
	 */
	public boolean openItemAtPosition(int position) {
		final View root = getView();
		final ListView listView = (ListView) root.findViewById(R.id.filelist_list);
		final FileListModel fileAdapter =
				(FileListModel) listView.getAdapter();
		LMIFile lmiFile = fileAdapter.getItem(position);

		if (lmiFile != null) {
			return enterFolder(lmiFile);
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		log.debug("onCreateView",
				FileLogger.ZONE_V + FileLogger.ZONE_W + FileLogger.VERBOSE);

		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_file_list, container, false);

		// The same saved-state restore as in onCreate and onActivityCreated.
		if (savedInstanceState != null) {
			taskId = savedInstanceState.getLong("aaa");
			subtitle = savedInstanceState.getString("aab");
			panelId = savedInstanceState.getLong("aac");
			disabledBottomIds = savedInstanceState.getIntegerArrayList("aad");
			disabledButtonIds = savedInstanceState.getIntegerArrayList("aae");
		}

		final FileListModel adapter = FileManager.getInstance().getPanelAdapter(panelId);

		// With no adapter for panelId the list is left unwired and the listView field stays null;
		// onResume then closes the fragment.
		if (adapter != null) {
			adapter.setSubtitle(getSubtitle2());
			adapter.setTaskId(taskId);

			listView = (ListView) rootLayout.findViewById(R.id.filelist_list);

			listView.setAdapter(adapter);

			// Click, touch and gesture handling are attached only while the list has no item-click
			// listener yet; the long-click and key listeners are set every time.
			if (listView.getOnItemClickListener() == null) {
				listView.setOnItemClickListener(this);
				listView.setOnTouchListener(this);
				gestureDetector = new GestureDetectorCompat(listView.getContext(), this);
				gestureDetector.setOnDoubleTapListener(this);
				gestureDetector.setIsLongpressEnabled(true);
			}
			listView.setOnItemLongClickListener(this);

			noFilesLayout = (LinearLayout) rootLayout.findViewById(R.id.filelist_no_files_layout);

			rootLayout.setOnKeyListener(this);

			listView.setOnKeyListener(this);

			noFilesLayout.setOnKeyListener(this);

			// The breadcrumb takes the subtitle as root caption, the panel-kind flags, and the
			// separator and current path of the panel from the native library.
			BreadCrumb breadcrumb = (BreadCrumb) rootLayout.findViewById(R.id.filelist_breadcrumb);
			breadcrumb.setOnBreadCrumbItemClickListener(this);
			breadcrumb.setRootCaption(subtitle);
			breadcrumb.setFlags(isLocalPanel(), isFilesPanel());
			breadcrumb.setPathSeparatorChar(MainController.getIgnitionLib().fmGetPathSeparatorOfPanel(panelId));
			String rootPath = MainController.getIgnitionLib().fmGetPathOfPanel(panelId);

			breadcrumb.setPath(rootPath);
		} else {

			// only logged, the fragment gets closed in onResume()
			log.error("File adapter not found! Nothing matters, fragment will be closed from onResume()",
					FileLogger.ZONE_V + FileLogger.ZONE_W + FileLogger.VERBOSE);
		}

		// Runs even without an adapter, in which case the target view is the still-null listView.
		swipeRefresh = (CustomSwipeRefreshLayout) rootLayout.findViewById(R.id.swipeRefreshContainer);

		swipeRefresh.setTargetView(listView);
		swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.solid_middle_blue));
		swipeRefresh.setOnRefreshListener(this);

		return rootLayout;
	}

	/**
	 * Ordinary directories, not drives or special user directories, are entered through a path
	 * rebuilt from the panel's current path instead of the file's full path. Example: current
	 * "/sdcard", separator "/", name "Music" gives "/sdcard/Music"; current "/" gives "/Music"
	 * with no doubled separator. Content URIs and a null current path keep getFullPath().
	 * Non-directories return false without navigating; every other case returns true after
	 * changeDirectory.
	 */
	public boolean enterFolder(LMIFile file) {
		String path = file.getFullPath();

		if (!file.isDrive() && !file.isSpecialUserDirectory()) {

			if (!file.isDirectory()) {
				return false;
			}

			if (!FileUtils.isContentUri(path)) {

				String currentDir =
						MainController.getIgnitionLib().fmGetPathOfPanel(panelId);

				if (currentDir != null) {
					String directorySeparatorChar =
							MainController.getIgnitionLib().fmGetPathSeparatorOfPanel(panelId);

					if (!currentDir.endsWith(directorySeparatorChar)) {
						currentDir += directorySeparatorChar;
					}
					path = currentDir + file.getName();
				}
			}
		}

		changeDirectory(path, false);

		return true;
	}

	@Override
	public void onDestroy() {
		log.logBanner("DESTROYING A FILE LIST FRAGMENT");
		if (panelId != 0) {
			if (FileManager.getInstance().removePanelAdapter(panelId)) {
				new Thread() {
					@Override
					public void run() {
						MainController.getIgnitionLib().fmDestroyFMPanel(panelId);
					}
				}.start();
			}
		}
		super.onDestroy();
	}

	// set on touch down when the same list item is pressed as before
	private boolean sameItemPressed = false;

	/**
	 * Callback with the path the panel now shows. listUpdated is set first, so the empty-list
	 * layout becomes eligible. The breadcrumb and list are refreshed on the UI thread when
	 * pCurrent is true or the breadcrumb path differs from pPath, using the same test as
	 * changeDirectory; without a breadcrumb nothing is refreshed.
	 */
	public void onListUpdated(final String pPath, boolean pCurrent) {
		log.trace("handleListUpdated: " + pPath, FileLogger.VERBOSE + FileLogger.ZONE_W);

		listUpdated = true;

		final BreadCrumb breadCrumb = getBreadCrumb();
		if (breadCrumb != null) {
			String breadcrumbPath = breadCrumb.getPath();
			boolean breadCrumbPathEmptyAndNotPathEmpty =
					pPath == null && breadcrumbPath != null && !breadcrumbPath.equals("");
			boolean bradCrumbEmptyAndNotEmpty =
					pPath != null && (breadcrumbPath == null || breadcrumbPath.equals("")
					);
			boolean breadCrumbPathNotEqualsPath =
					pPath != null && breadcrumbPath != null && !breadcrumbPath.equals(pPath);
			if (pCurrent || breadCrumbPathEmptyAndNotPathEmpty || bradCrumbEmptyAndNotEmpty || breadCrumbPathNotEqualsPath) {

				MainController.getAppConfig().runOnUi(getActivity(), new Runnable() {
					@Override
					public void run() {
						breadCrumb.setPath(pPath);
						refreshListView(null, true);
					}
				}
				);
			}
		}
	}

	public boolean isFilesPanel() {
		return isFilesParams();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (listView != null) {
			listView.setAdapter(null);
			listView = null;
		}
	}

	/**
	 * taskId is the boxed value set in onCreate; -2 marks a panel built from FMFilesParams.
	 */
	public boolean isFilesParams() {
		return taskId != null && taskId == -2L;
	}

	public boolean isLocalPanel() {
		return taskId != null && taskId == 0L;
	}

	/**
	 * True for every taskId other than 0, including -1, -2 and null.
	 */
	public boolean isRemotePanel() {
		return !isLocalPanel();
	}

	/**
	 * Only positive task ids, set from host params, count as host panels.
	 */
	public boolean isHostPanel() {
		return taskId != null && taskId > 0;
	}

	/**
	 * Set by onDoubleTap when both taps hit the same list item, and cleared after every item
	 * click.
	 */
	boolean doubleTapped = false;
	/**
	 * Time of the last command runCommand accepted, used for its 350 ms debounce.
	 */
	private long lastCommandTime = 0;

	@Override
	public void onClick(View view) {

		int itemId = view.getId();
		runCommand(itemId);
	}

	/**
	 * Calls within 350 ms of the last accepted one are dropped, and only accepted calls move the
	 * timestamp. Example: accepted at 1000; a call at 1300 is dropped (1000 >= 950), a call at
	 * 1400 runs (1000 < 1050).
	 */
	public void runCommand(int itemId) {

		long now = System.currentTimeMillis();

		if (lastCommandTime >= now - 350) {
			return;
		} else {
			lastCommandTime = now;
		}

		String fmCommand;

		// The command name only labels the log lines; each bottom-menu id and its sheet-button
		// twin map to the same command.
		switch (itemId) {
			case R.id.bottom_fm_copy:
			case R.id.btn_fileop_copy:
				fmCommand = "Copy";
				break;
			case R.id.bottom_fm_delete:
			case R.id.btn_fileop_delete:
				fmCommand = "Delete";
				break;
			case R.id.bottom_fm_move:
			case R.id.btn_fileop_move:
				fmCommand = "Move";
				break;
			case R.id.btn_fileop_open:
				fmCommand = "Open";
				break;
			case R.id.btn_fileop_rename:
				fmCommand = "Rename";
				break;
			case R.id.btn_fileop_share:
			case R.id.bottom_fm_share:
				fmCommand = "E-mail/Share";
				break;
			default:
				fmCommand = "Unknown";
				break;
		}

		log.logBanner("FILE MANAGER COMMAND: " + fmCommand);

		// The sheet is closed before the selection is read, so it closes even when nothing turns
		// out to be selected.
		if (bottomSheet != null) {
			bottomSheet.dismiss();
			bottomSheet = null;
		}

		//Get the content from the view.
		LMIFile[] selFiles = null;
		// Requires a live view, since getView() is dereferenced directly.
		ListView listView = (ListView) getView().findViewById(R.id.filelist_list);
		final FileListModel fileAdapter =
				listView != null ? (FileListModel) listView.getAdapter() : null;
		if (fileAdapter != null) {
			selFiles = fileAdapter.getSelectedArray();
		}

		// Nothing selected means no operation runs and only the "not sent" message is logged.
		boolean selectFile = selFiles == null || selFiles.length == 0;

		boolean supportsMultiSelection = true;

		// Rename and open act on a single item; when more than one is selected only a warning is
		// logged here.
		switch (itemId) {
			case R.id.btn_fileop_rename:
			case R.id.btn_fileop_open:
				supportsMultiSelection = false;
				break;
		}

		if (!selectFile && !supportsMultiSelection) {
			if (selFiles != null && selFiles.length > 1) {
				log.warning("Cannot work with more than one item.", FileLogger.ZONE_X + FileLogger.VERBOSE);
			}
		}

		boolean fmCommandWasInvoked = false;

		// Copy and move start nothing yet: notifyOperationDone switches the main screen into
		// file-manager mode with operation 1 for copy and 2 for move. Delete and rename go
		// straight to the library and report its result. Every counter is increased whatever the
		// outcome, and share leaves fmCommandWasInvoked false.
		if (!selectFile) {
			switch (itemId) {
				case R.id.bottom_fm_copy:
				case R.id.btn_fileop_copy:
					notifyOperationDone(1);
					LMITrackHelper.increase(counters, LMITrackHelper.PROP_FM_COPY_COUNT);
					fmCommandWasInvoked = true;
					break;

				case R.id.bottom_fm_delete:
				case R.id.btn_fileop_delete:
					fmCommandWasInvoked = MainController.getIgnitionLib().fmDeleteFiles(panelId, selFiles);
					LMITrackHelper.increase(counters, LMITrackHelper.PROP_FM_DELETE_COUNT);
					break;

				case R.id.bottom_fm_move:
				case R.id.btn_fileop_move:
					notifyOperationDone(2);
					LMITrackHelper.increase(counters, LMITrackHelper.PROP_FM_MOVE_COUNT);
					fmCommandWasInvoked = true;
					break;

				case R.id.btn_fileop_open:
					fmCommandWasInvoked = openSelectedFile();
					LMITrackHelper.increase(counters, LMITrackHelper.PROP_FM_OPENED_FILE_COUNT);
					break;

				case R.id.btn_fileop_rename:
					fmCommandWasInvoked =
							MainController.getIgnitionLib().fmRename(panelId, selFiles[0]);
					LMITrackHelper.increase(counters, LMITrackHelper.PROP_FM_RENAME_COUNT);
					break;

				case R.id.btn_fileop_share:
				case R.id.bottom_fm_share:
					if (selFiles.length > 0) {
						sendFilesByEmail(selFiles);
						LMITrackHelper.increase(counters, LMITrackHelper.PROP_FM_EMAIL_COUNT);
						LMITrackHelper.increase(LMITrackHelper.getSingleClientUseSummaryProperties(false),
								LMITrackHelper.PROP_CSUS_FM_COUNT);
					}
					break;
			}
		}

		if (fmCommandWasInvoked) {
			log.debug(fmCommand + " command was sent to FMlib successfully.", FileLogger.ZONE_X + FileLogger.VERBOSE);
		} else {
			log.debug(fmCommand + "Command was NOT sent to FMlib. Command or parameters aren't supported.", FileLogger.ZONE_X + FileLogger.VERBOSE);
		}
	}

	/**
	 * Uses the first selected item. Directories and drives are entered. Local files only go
	 * through openFileByPath. Remote files are made selected in the panel model, with a list
	 * refresh queued if selectFile returns true, and then go to saveAndViewFile.
	 */
	private boolean openSelectedFile() {
		ListView listView = (ListView) getView().findViewById(R.id.filelist_list);
		final FileListModel adapter =
				listView != null ? (FileListModel) listView.getAdapter() : null;
		if (adapter.getSelectedArray().length < 1) {
			return false;
		}
		final LMIFile file = adapter.getSelectedArray()[0];

		if (file.isDirectory() || file.isDrive()) {
			return enterFolder(file);
		} else {
			if (isLocalPanel()) {
				return openFileByPath(file.getFullPath());
			}

			String sourceFolder =
					MainController.getIgnitionLib().fmGetPathOfPanel(panelId);
			String fileName = file.getName();

			final FileListModel fileModel = FileManager.getInstance().getPanelAdapter(panelId);

			boolean selectFile = fileModel.selectFile(file);
			if (selectFile) {
				FlaggedTask task = new FlaggedTask() {
					@Override
					public void run() {
						refreshListView(fileModel, false);
					}
				};

				// The refresh is queued as a UI task before notifySmart is called.
				fileModel.addUiTask(task, false);
				fileModel.notifySmart();
			}

			return saveAndViewFile(fileName, sourceFolder);
		}
	}

	/**
	 * Same branching as openSelectedFile but from a list position and without touching the
	 * selection; for folders enterFolder's result is not passed on and the method returns false.
	 */
	private boolean openFileAtPosition(int itemId) {
		ListView listView = (ListView) getView().findViewById(R.id.filelist_list);
		final FileListModel adapter =
				listView != null ? (FileListModel) listView.getAdapter() : null;
		final LMIFile file = adapter.getItem(itemId);

		if (file != null) {
			if (file.isDirectory() || file.isDrive()) {
				enterFolder(file);
			} else {
				if (isLocalPanel()) {
					return openFileByPath(file.getFullPath());
				}

				String sourceFolder =
						MainController.getIgnitionLib().fmGetPathOfPanel(panelId);
				String fileName = file.getName();

				return saveAndViewFile(fileName, sourceFolder);
			}
		}
		return false;
	}

	/**
	 * Hands the path to MainFlows for tracking and adds one to the file-manager usage summary
	 * count; it returns true unconditionally.
	 */
	private boolean openFileByPath(String fullPath) {
		MainFlows.Companion.trackFileOpen(fullPath);
		// TRACKHELPER
		LMITrackHelper.increase(LMITrackHelper.getSingleClientUseSummaryProperties(false),
				LMITrackHelper.PROP_CSUS_FM_COUNT);
		return true;
	}

	/**
	 * Returns true at once if FileManager reports this host's entry for folder path plus name as
	 * paused. Otherwise, with "SaveAndViewRemember" off, a dialog is shown with the panel, file,
	 * folder, download path and subtitle, and false is returned. With it on, a transfer is created
	 * directly and its result returned. Both preferences are unboxed, so they must hold Boolean
	 * values.
	 */
	private boolean saveAndViewFile(String fileName, String sourceFolder) {
		if (FileManager.getInstance().isEntryPaused(getSubtitle2(),
				FileManager.toFolderPath(sourceFolder) +
						fileName
		)) {
			return true;
		}

		boolean fmOperationOrTransferWasInvoked = false;

		boolean saveAndViewRemember = (Boolean) MainController.getInstance().getPreference("SaveAndViewRemember");
		String downloadPath = FileManager.getInstance().getDownloadPath();

		if (!saveAndViewRemember) {

			Bundle args = new Bundle();
			args.putString("aae", getSubtitle2());
			args.putLong("aaa", panelId);
			args.putString("aab", fileName);
			args.putString("aac", sourceFolder);
			args.putString("aad", downloadPath);

			FragmentManager fm = MainController.getInstance().getCurrentFragmentManager();

			SaveAndViewDialog dialogFragment = null;
			if (fm != null) {
				// An existing dialog under the same tag is reused and given the new arguments
				// rather than a second one being created.
				dialogFragment = (SaveAndViewDialog) fm.findFragmentByTag("DialogFMSaveAndViewFile");
			}

			if (dialogFragment == null) {
				dialogFragment = new SaveAndViewDialog();
			}

			dialogFragment.setArguments(args);

			dialogFragment.show(fm, "DialogFMSaveAndViewFile");

		} else {

			boolean saveAndViewOffline = (Boolean) MainController.getInstance().getPreference("SaveAndViewOffline");
			// When "SaveAndViewOffline" is off, the downloaded copy's path is recorded for later
			// deletion. Example: download path "/storage/Download" and name "a.txt" add
			// "/storage/Download/a.txt". The set is read, changed and written back whole.
			if (!saveAndViewOffline) {
				HashSet<String> fileNamesForDel =
						(HashSet<String>) MainController.getInstance().getPreference("SuspendedFileNamesForDel");
				fileNamesForDel.add(downloadPath + "/" + fileName);
				MainController.getInstance().setPreference("SuspendedFileNamesForDel", fileNamesForDel);
			}

			fmOperationOrTransferWasInvoked =
					FileManager.getInstance().createOpenTransfer(getSubtitle2(),
							panelId, sourceFolder,
							fileName, downloadPath
					);
		}
		return fmOperationOrTransferWasInvoked;
	}

	/**
	 * A null adapter is looked up by panelId. pReload invalidates the list before the paste
	 * button, empty layout and operation states are updated. The empty layout uses INVISIBLE, not
	 * GONE, so it keeps its space in the layout.
	 */
	private void refreshListView(FileListModel adapter, boolean pReload) {
		if (adapter == null) {
			adapter = FileManager.getInstance().getPanelAdapter(panelId);
		}
		if (adapter != null) {
			if (pReload) {
				adapter.invalidateList();
			}

			MainActivityImpl mainActivity = MainController.getInstance().getCurrentScreenController();

			if (mainActivity != null) {
				mainActivity.updatePasteButton();
			}

			if (listUpdated) {
				noFilesLayout.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
			}

			// pOn false updates the main screen's menu immediately instead of queuing it on the
			// adapter.
			enableOrDisableOperations(adapter, false);
		}
	}

	/**
	 * Builds one multi-attachment mail intent with an empty recipient list, subject and body, and
	 * opens a chooser only if at least one file could be turned into a Uri. Missing files are
	 * logged and skipped, and any exception is logged and swallowed.
	 */
	private void sendFilesByEmail(LMIFile[] fileList) {

		try {
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			intent.putExtra(Intent.EXTRA_TEXT, "");

			ArrayList<Uri> fileUri = new ArrayList<>();
			for (LMIFile item : fileList) {
				final String fullPath = item.getFullPath();
				Uri uri;
				// Content URIs outside the media store are resolved to a DocumentFile so existence
				// can be checked and its Uri used; media-store URIs are passed through as parsed.
				if (FileUtils.isContentUri(fullPath)) {

					if (!MediaStoreFileSource.isMediaStorePath(fullPath)) {

						androidx.documentfile.provider.DocumentFile file = MediaStoreFileSource.resolveFile(fullPath);

						if (!file.exists()) {
							log.error(
									"Can't send file, because the file doesn't exists. (File: " +
											file.getName() + ")",
									FileLogger.ZONE_N
							);
							continue;
						}

						uri = file.getUri();
					} else {

						uri = Uri.parse(fullPath);
					}
				} else {

					File file = new File(fullPath);

					if (!file.exists()) {
						log.error(
								"Can't send file, because the file doesn't exists. (File: " +
										file.getName() + ")",
								FileLogger.ZONE_N
						);
						continue;
					}

					// Plain file paths go through FileProvider, whose authority string must match
					// a provider declared in the app manifest, or getUriForFile throws and the
					// catch below ends the whole send.
					uri = FileProvider.getUriForFile(MainController.getInstance().getContext(),
							"com.mivilin.ignitionpro.android.fileprovider", file
					);
				}

				fileUri.add(uri);
			}

			if (fileUri.size() > 0) {
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUri);

				MainController.getInstance().getAppCompatActivity()
						.startActivity(Intent.createChooser(intent,
								MainController.getInstance().getLocalizationHandler().getMessage(146)));
			}
		} catch (Exception ex) {
			log.errorWithThrowable("can't send file in email", ex, FileLogger.ZONE_N);
		}
	}

	/**
	 * Used by the refresh menu item and by swipe-to-refresh; with no adapter nothing happens.
	 */
	private void reloadAdapter() {
		FileListModel adapter = FileManager.getInstance().getPanelAdapter(panelId);
		if (adapter != null) {
			adapter.refreshPanel();
		}
	}

	/**
	 * Snapshots and then clears the panel's selection, and afterwards asks the current main
	 * screen, on the activity, to enter file-manager mode for this panel with the given operation
	 * code (1 copy, 2 move as passed by runCommand).
	 */
	private void notifyOperationDone(final int operation) {
		//first clear the selection.
		final FileListModel adapter = FileManager.getInstance().getPanelAdapter(panelId);
		if (adapter != null) {
			adapter.snapshotSelection();
			adapter.clearAllSelection();
		}
		MainController.getInstance().runOnActivity(new Runnable() {
			@Override
			public void run() {
				final MainActivityImpl ma = MainController.getInstance().getCurrentScreenController();
				if (ma != null) {
					ma.enterFileManagerMode(panelId, operation);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		log.trace("onOptionsItemSelected()", FileLogger.ZONE_X + FileLogger.VERBOSE);

		final FileListModel adapter = FileManager.getInstance().getPanelAdapter(panelId);

		switch (aItem.getItemId()) {
			case R.id.filelist_menuitem_refresh:
				setSwipeEnabled(true);
				reloadAdapter();
				break;
			case R.id.filelist_menuitem_close:
				startTask();
				break;
			case R.id.filelist_menuitem_selectall:
				adapter.addUiTask(new FlaggedTask() {
					@Override
					public void run() {
						refreshListView(adapter, false);
						if (MainController.getInstance().isNetworkUnavailable()) {
							MainController.getInstance().getCurrentScreenController().invalidateMenu(false);
						}
					}
				}, false);
				adapter.reloadSelection();
				break;
			case R.id.filelist_menuitem_selectnone:
				adapter.addUiTask(new FlaggedTask() {
					@Override
					public void run() {
						refreshListView(adapter, false);
						if (MainController.getInstance().isNetworkUnavailable()) {
							MainController.getInstance().getCurrentScreenController().invalidateMenu(false);
						}
					}
				}, false);
				adapter.clearAllSelection();
				break;

			case R.id.filelist_menuitem_newfolder:
				// The folder-create counter increases whether or not the library call succeeded.
				boolean success = MainController.getIgnitionLib().fmMakeDirectory(panelId);
				LMITrackHelper.increase(counters, LMITrackHelper.PROP_FM_FOLDER_CREATE_COUNT);
				return success;

			case R.id.filelist_menuitem_sorting:
				final SortOptionsBinding binding = DataBindingUtil.inflate(
						getLayoutInflater(),
						R.layout.sort_bottom_sheet,
						null,
						false
				);

				MainController controller = MainController.getInstance();

				String[] captions = new String[4];
				captions[0] = controller.getRawMessage(106);
				captions[1] = controller.getRawMessage(110);
				captions[2] = controller.getRawMessage(201);
				captions[3] = controller.getRawMessage(292);

				// Direction used when an option other than the current one is picked: options 0
				// and 3 start ascending, 1 and 2 descending.
				boolean[] defaultAscending =
						new boolean[]{true, false, false, true};


				// getSortType is one-based and the option index zero-based; onSortOptionSelected
				// adds the 1 back. Example: sort type 2 highlights option 1.
				int sortOption = adapter.getSortType() - 1;
				final boolean sortDescending =
						!adapter.isSortAscending();

				final View[] items = new View[4];
				items[0] = binding.sortOption0;
				items[1] = binding.sortOption1;
				items[2] = binding.sortOption2;
				items[3] = binding.sortOption3;

				for (int i = 0; i < items.length; i++) {
					View item = items[i];
					if (items.length <= i) {
						item.setVisibility(
								View.GONE);
						continue;
					}

					((TextView) item.findViewById(R.id.bgaSortTitle)).setText(captions[i]);

					final boolean sortAscending;
					// The active option shows a direction label and check mark and keeps the
					// current direction when tapped again, because sortAscending ends up equal to
					// isSortAscending().
					if (sortOption == i) {
						item.findViewById(R.id.bgaSortDirection).setVisibility(View.VISIBLE);
						((TextView) item.findViewById(R.id.bgaSortDirection)).setText(
								controller.getRawMessage(sortDescending ? 285 : 467));
						item.findViewById(R.id.bgaSortCheckMark).setVisibility(View.VISIBLE);
						sortAscending = !sortDescending;
					} else {
						item.findViewById(R.id.bgaSortDirection).setVisibility(View.GONE);
						item.findViewById(R.id.bgaSortCheckMark).setVisibility(View.GONE);
						sortAscending = defaultAscending[i];
					}

					// A final copy of the loop index for the click lambda to capture.
					final int optionId = i;
					item.setOnClickListener((View view) -> {
						onSortOptionSelected(adapter, optionId, sortAscending, view);
					});


				}

				bottomSheet = new BottomSheetDialog(requireContext());
				bottomSheet.setContentView(binding.getRoot());
				bottomSheet.setCancelable(true);
				// Back and Escape close the sheet and report the key as handled.
				bottomSheet.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
										 KeyEvent event) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_BACK:
							case KeyEvent.KEYCODE_ESCAPE:
								dialog.dismiss();
								return true;
						}
						return false;
					}
				});
				// Once shown, the Material bottom-sheet container is forced to STATE_EXPANDED so
				// all options are visible without dragging.
				bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						BottomSheetBehavior mBehavior = BottomSheetBehavior.from(
								(FrameLayout) ((BottomSheetDialog) dialog)
										.findViewById(R.id.design_bottom_sheet)
						);
						mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					}
				});
				bottomSheet.show();

				return true;

			default:
				return false;
		}
		return false;
	}

	/**
	 * Each button is enabled unless its btn_fileop id is in disabledButtonIds as last computed by
	 * enableOrDisableOperations: first copy, second delete, third move, fourth open, fifth rename,
	 * sixth share. The fragment is bound as the view model. The dialog is kept in bottomSheet so
	 * runCommand can dismiss it.
	 */
	public void showFileOperationsSheet() {
		ButtonBarBaseBinding binding = DataBindingUtil.inflate(
				getLayoutInflater(),
				R.layout.file_operation_select_bottom_sheet,
				null,
				false
		);

		binding.setViewModel(this);

		MainController controller = MainController.getInstance();

		binding.firstButton.setText(controller.getRawMessage(255));
		binding.firstButton.setEnabled(!disabledButtonIds.contains(R.id.btn_fileop_copy));

		binding.fourthButton.setText(controller.getRawMessage(439));
		binding.fourthButton.setEnabled(!disabledButtonIds.contains(R.id.btn_fileop_open));

		binding.thirdButton.setText(controller.getRawMessage(491));
		binding.thirdButton.setEnabled(!disabledButtonIds.contains(R.id.btn_fileop_move));

		binding.secondButton.setText(controller.getRawMessage(126));
		binding.secondButton.setEnabled(!disabledButtonIds.contains(R.id.btn_fileop_delete));

		binding.sixthButton.setText(R.string.fm_cmd_share);
		binding.sixthButton.setEnabled(!disabledButtonIds.contains(R.id.btn_fileop_share));

		binding.fifthButton.setText(controller.getRawMessage(477));
		binding.fifthButton.setEnabled(!disabledButtonIds.contains(R.id.btn_fileop_rename));

		bottomSheet = new BottomSheetDialog(requireContext());
		bottomSheet.setContentView(binding.getRoot());
		bottomSheet.setCancelable(true);
		bottomSheet.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_ESCAPE:
						dialog.dismiss();
						return true;
				}
				return false;
			}
		});
		bottomSheet.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				BottomSheetBehavior mBehavior = BottomSheetBehavior.from(
						(FrameLayout) ((BottomSheetDialog) dialog)
								.findViewById(R.id.design_bottom_sheet)
				);
				mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});
		bottomSheet.show();
	}


	/**
	 * Turns the zero-based option index back into the adapter's one-based sort type, then closes
	 * and forgets the sheet.
	 */
	private void onSortOptionSelected(FileListModel adapter,
									  int optionId,
									  boolean sortAscending,
									  View item) {
		adapter.sortFiles(optionId + 1, sortAscending);
		bottomSheet.dismiss();
		bottomSheet = null;
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The body runs only when isInitialized() returns true. Titles are set even when the panel
		// adapter is missing.
		if (menu != null && MainController.getInstance().isInitialized()) {

			final ListView listView =
					getView() != null ? (ListView) getView().findViewById(R.id.filelist_list) : null;
			final FileListModel fileModel =
					listView != null ? (FileListModel) listView.getAdapter() : null;
			if (MainController.getInstance().isInitialized() && FileManager.getInstance().getPanelAdapter(panelId) != null) {
				boolean hiddenOptionsForMediaStore = false;
				boolean hiddenOptionsForMediaStoreRoot = false;
				// On local panels New folder is hidden at the media-store root (scoped storage
				// with an empty path) and inside any media-store location.
				if (isLocalPanel()) {
					final String currentPath =
							MainController.getIgnitionLib().fmGetPathOfPanel(panelId);
					if (MediaStoreFileSource.SCOPED_STORAGE && TextUtils.isEmpty(currentPath)) {
						hiddenOptionsForMediaStoreRoot = true;
					}
					if (MediaStoreFileSource.isMediaStoreUriString(currentPath)) {
						hiddenOptionsForMediaStore = true;
					}
				}

				menu.findItem(R.id.filelist_menuitem_newfolder).setVisible(!hiddenOptionsForMediaStore && !hiddenOptionsForMediaStoreRoot);

				MenuItem menuItemSelectAll = menu.findItem(R.id.filelist_menuitem_selectall);
				MenuItem menuItemSelectNone = menu.findItem(R.id.filelist_menuitem_selectnone);
				if (menuItemSelectAll != null && menuItemSelectNone != null) {
					// Select all and Select none are exclusive by selected count; both are hidden
					// without a list model or at the media-store root.
					if (fileModel == null || hiddenOptionsForMediaStoreRoot) {
						menuItemSelectAll.setVisible(false);
						menuItemSelectNone.setVisible(false);
					} else {
						menuItemSelectAll.setVisible(fileModel.getSelectedCount() == 0);
						menuItemSelectNone.setVisible(fileModel.getSelectedCount() != 0);
					}
				}

				boolean hostPanel = isHostPanel();
				// Close is offered only on host panels, matching startTask's logout for positive
				// task ids.
				menu.findItem(R.id.filelist_menuitem_close).setVisible(hostPanel);
			}
			setMenuTitles(menu);
		}
	}

	/**
	 * Only ever adds to the selection: drives, special user directories and already selected items
	 * are left alone. The selection itself runs as a queued load task and the refresh as a UI
	 * task, both started by notifySmart. It returns true for any non-null item, even when nothing
	 * changed, and false only for null.
	 */
	public boolean toggleFileSelection(final FileListModel model, final LMIFile item, final View view) {
		if (item != null) {
			if (!item.isDrive() && !item.isSpecialUserDirectory()) {
				if (!model.isSelected(item)) {
					FlaggedTask task = new FlaggedTask() {
						@Override
						public void run() {
							model.selectFile(item);
							if (view != null) {
								view.setSelected(true);
							}
						}
					};

					model.addLoadTask(task, false);
					task = new FlaggedTask() {
						@Override
						public void run() {
							refreshListView(model, false);
						}
					};
					model.addUiTask(task, false);
					model.notifySmart();
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Each lookup is null-checked, so items absent from the inflated menu are skipped.
	 */
	private void setMenuTitles(Menu pMenu) {
		MenuItem item = pMenu.findItem(R.id.filelist_menuitem_newfolder);
		if (item != null) {
			item.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(84));
		}

		item = pMenu.findItem(R.id.filelist_menuitem_sorting);
		if (item != null) {
			item.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(208));
		}

		item = pMenu.findItem(R.id.filelist_menuitem_selectall);
		if (item != null) {
			item.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(309));
		}

		item = pMenu.findItem(R.id.filelist_menuitem_selectnone);
		if (item != null) {
			item.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(263));
		}

		item = pMenu.findItem(R.id.filelist_menuitem_refresh);
		if (item != null) {
			item.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(164));
		}

		item = pMenu.findItem(R.id.filelist_menuitem_close);
		if (item != null) {
			item.setTitle(MainController.getInstance().getLocalizationHandler().getMessage(376));
		}

	}

	@Override
	public String getTitle() {
		return MainController.getInstance().getStringResource(R.string.main_nav_files);
	}

	/**
	 * While file-manager mode is not visible, the main menu gets a copy of disabledBottomIds when
	 * something is selected, and null otherwise. The copy keeps the activity's list intact when
	 * clearDisabledIds later empties the field. While the mode is visible only the paste button is
	 * updated.
	 */
	private void updateScreenAdapter() {
		FileListModel adapter = FileManager.getInstance().getPanelAdapter(panelId);
		MainActivityImpl mainActivity = MainController.getInstance().getCurrentScreenController();
		if (mainActivity != null) {
			if (!mainActivity.isFileManagerVisible()) {
				mainActivity.updateFileManagerMenu(
						adapter != null && adapter.getSelectedCount() > 0 ?
								(ArrayList<Integer>) disabledBottomIds.clone() : null
				);
			} else {
				mainActivity.updatePasteButton();
			}
		}
	}

	/**
	 * pOn true defers the screen update to the adapter's UI task queue, and false runs it now.
	 */
	private void refreshAfterLoad(boolean pOn) {
		if (pOn) {
			final FileListModel adapter = FileManager.getInstance().getPanelAdapter(panelId);
			if (adapter != null) {
				FlaggedTask task = new FlaggedTask() {
					@Override
					public void run() {
						updateScreenAdapter();
					}
				};
				adapter.addUiTask(task, false);
			}
		} else {
			updateScreenAdapter();
		}
	}

	private void clearDisabledIds() {
		if (disabledButtonIds != null) {
			disabledButtonIds.clear();
		}

		if (disabledBottomIds != null) {
			disabledBottomIds.clear();
		}
	}

	/**
	 * Rebuilds both disabled lists from scratch on each call. Share is disabled when nothing is
	 * selected, the panel is read-only, or it is not local. Rename and open are disabled in the
	 * sheet list only, when more than one item is selected. Example: two items on a writable local
	 * panel give buttons [rename, open] and bottom []; one item on a remote panel gives [share] in
	 * both.
	 */
	private void enableOrDisableOperations(FileListModel fileadapter, boolean pOn) {
		if (fileadapter != null && disabledButtonIds != null) {
			clearDisabledIds();

			if ((fileadapter.getSelectedCount() == 0 ||
					fileadapter.isReadOnly() ||
					!isLocalPanel()
			) && disabledBottomIds != null) {
				disabledButtonIds.add(R.id.btn_fileop_share);
				disabledBottomIds.add(R.id.bottom_fm_share);
			}

			if (fileadapter.getSelectedCount() > 1) {
				if (disabledBottomIds != null) {
					disabledButtonIds.add(R.id.btn_fileop_rename);
					disabledButtonIds.add(R.id.btn_fileop_open);
				}
			}

			refreshAfterLoad(pOn);
		} else {
			log.error("enableOrDisableFMOperations(): fileadapter or disabledDialogFunctionIDs is NULL!", FileLogger.ZONE_W);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		log.debug("onResume()", FileLogger.WARNING + FileLogger.ZONE_V);

		// && binds tighter than ||. The fragment closes when a remote panel finds isInitialized()
		// false or the device unregistered. It also closes, whatever the panel kind, when
		// FileManager has no adapter for panelId. Otherwise pending resume work runs.
		if (isRemotePanel() && (!MainController.getInstance().isInitialized() || !MainController.getInstance().isDeviceRegistered()) || (FileManager.getInstance().getPanelAdapter(panelId) == null)) {

			MainFlows.Companion.closeFragment(this);
		} else {

			runPendingResume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		log.debug("onSaveInstanceState", FileLogger.ZONE_V + FileLogger.VERBOSE);
		super.onSaveInstanceState(outState);
		outState.putLong("aac", panelId);
		outState.putLong("aaa", taskId);
		outState.putString("aab", subtitle);
		outState.putIntegerArrayList("aae", disabledButtonIds);
		outState.putIntegerArrayList("aad", disabledBottomIds);
	}

	/**
	 * Loads the drive list and marks the adapter loading, then calls onListUpdated with a null
	 * path, which refreshes the view only if the breadcrumb still shows a non-empty path.
	 */
	public void showDriveList() {
		FileListModel adapter = FileManager.getInstance().getPanelAdapter(panelId);
		if (adapter != null) {
			adapter.loadDriveList(true);
			adapter.setLoading(true);
		}
		onListUpdated(null, false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean isValidRsaId(String pRsaId) {
		boolean result = super.isValidRsaId(pRsaId);

		getBreadCrumb().setOnScreen(true);
		getBreadCrumb().updateStatusBarBounds();
		MainController.getInstance().hideKeyboard(getActivity(), getView());
		refreshListView(null, false);

		Boolean fileManagerOnboardingAlreadySeen = (Boolean) MainController.getInstance().getPreferenceOr(
				"FirstTimeOnboardingFMShown",
				false
		);
		if (!fileManagerOnboardingAlreadySeen) {
			MainController.getInstance().setPreference(
					"FirstTimeOnboardingFMShown",
					true
			);
			Bundle bundle = new Bundle();
			bundle.putInt("TYPE", 1);
			MainFlows.Companion.showDialog(
					getActivity(),
					bundle
			);
		}

		final MainActivityProxy activity = MainController.getInstance().getMainActivity();
		if (activity != null) {
			activity.checkPermissions();
		}

		boolean needShowHiddenAndSystemFiles = true;
		if (isLocalPanel()) {
			String rootPath =
					MainController.getIgnitionLib().fmGetPathOfPanel(panelId);
			boolean browsingMediaStore = MediaStoreFileSource.isMediaStoreUriString(rootPath);
			needShowHiddenAndSystemFiles = !browsingMediaStore;
		}

		if (needShowHiddenAndSystemFiles) {
			Boolean shouldShowSystemFiles =
					(Boolean) MainController.getInstance().getPreferenceOr(
							"shouldShowSystemFiles", true
					);
			IIgnitionLib iIgnitionLib = MainController.getIgnitionLib();
			if (iIgnitionLib.fmGetShowSystemFiles(getPanelId()) !=
					shouldShowSystemFiles) {
				iIgnitionLib.fmShowSystemFiles(getPanelId(), shouldShowSystemFiles);
			}

			Boolean shouldShowHiddenFiles =
					(Boolean) MainController.getInstance().getPreferenceOr(
							"shouldShowHiddenFiles", true
					);
			if (iIgnitionLib.fmGetShowHiddenFiles(getPanelId()) !=
					shouldShowHiddenFiles) {
				iIgnitionLib.fmShowHiddenFiles(getPanelId(), shouldShowHiddenFiles);
			}
		}

		return result;
	}

	@Override
	public boolean isValidPasscode(String pRsaId) {
		boolean isReload = super.isValidPasscode(pRsaId);
		getBreadCrumb().clearHighlight();
		getBreadCrumb().setOnScreen(false);
		return isReload;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
		MainActivityImpl mainActivity = MainController.getInstance().getCurrentScreenController();

		if (mainActivity != null && !mainActivity.isFileManagerVisible()) {
			final FileListModel adapter = (FileListModel) adapterView.getAdapter();
			LMIFile selectedFile = adapter.getItem(pos);
			return toggleFileSelection(adapter, selectedFile, view);

		} else {
			return true;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View clickedItem, int pos, long id) {
		log.trace("ItemClick() View: " +
						clickedItem +
						" Id: " +
						clickedItem.getId() +
						" " +
						id +
						" Adapter: " +
						adapterView +
						" Pos: " +
						pos,
				FileLogger.ZONE_X + FileLogger.VERBOSE
		);

		final FileListModel adapter = (FileListModel) adapterView.getAdapter();
		final LMIFile item = adapter.getItem(pos);

		if (item != null && !adapter.isItemInProgress(pos)) {

			if (adapter.getSelectedCount() != 0) {

				if (item.isDrive() || item.isSpecialUserDirectory()) {
					return;
				}

				FlaggedTask task = new FlaggedTask() {
					@Override
					public void run() {
						adapter.toggleSelection(item);
						clickedItem.setSelected(true);
					}
				};

				adapter.addLoadTask(task, false);
				task = new FlaggedTask() {
					@Override
					public void run() {
						refreshListView(adapter, false);
					}
				};
				adapter.addUiTask(task, false);
				adapter.notifySmart();

			} else {
				if (item.isDirectory() || item.isDrive()) {
					openItemAtPosition(pos);
				} else {
					openFileAtPosition(pos);
				}
			}
		}

		doubleTapped = false;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			int count = (
					(FileListModel) listView.getAdapter()
			).getSelectedArray().length;
			if (count < 1) {
				return openItemAtPosition(listView.getSelectedItemPosition());
			} else {
				showFileOperationsSheet();
				return true;
			}
		} else {
			final FileListModel adapter =
					listView.getAdapter() != null ? (FileListModel) listView.getAdapter() : null;

			if (keyCode == KeyEvent.KEYCODE_BACK && adapter != null) {
				if (adapter.getSelectedCount() > 0) {
					refreshAfterLoad(true);
					adapter.clearAllSelection();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Created in onCreateView and fed every touch on the list by onTouch.
	 */
	GestureDetectorCompat gestureDetector;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float pDistanceX,
							float pDistanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (sameItemPressed) {
			doubleTapped = true;
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {
		if (view.getId() == R.id.filelist_list) {
			ListView listView = (ListView) view;

			final int itemPosition =
					listView.pointToPosition((int) ev.getX(), (int) ev.getY());
			long itemID = listView.getItemIdAtPosition(itemPosition);

			if (ev.getAction() == MotionEvent.ACTION_DOWN) {

				if (lastItemId == itemID) {
					sameItemPressed = true;
				} else {
					sameItemPressed = false;
				}

				lastItemId = itemID;
			}

			return gestureDetector.onTouchEvent(ev);
		}
		return false;
	}

	@Override
	public void setSwipeEnabled(final boolean pOn) {
		if (swipeRefresh != null && swipeRefresh.getHandler() != null) {
			swipeRefresh.getHandler().post(new Runnable() {

				@Override
				public void run() {
					swipeRefresh.setRefreshing(pOn);
				}
			}
			);
		}
	}

	@Override
	public void onItemClick(View aView, String aPath) {

		changeDirectory(aPath, true);
	}

	@Override
	public void onRefresh() {
		reloadAdapter();
	}

	@Override
	public boolean canChildScrollUp() {
		return swipeRefresh != null && swipeRefresh.canChildScrollUp();
	}

	@Override
	public void startTask() {
		log.trace("dismiss()", FileLogger.ZONE_V + FileLogger.VERBOSE);
		final BaseActivityImpl activity =
				MainController.getInstance().getCurrentScreenController();

		if (activity != null) {
			final Handler handler = activity.getHandler();

			if (handler != null) {

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						if (taskId > 0) {
							MainController.getInstance().hostLogout2(taskId, "FragmentFileList");
						}
					}
				}, 10
				);

			}
		}
		MainFlows.Companion.closeFragment(this);
	}
}
