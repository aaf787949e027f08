/*
 * Acts as the process-wide controller that screens, dialogs and background tasks reach through one
 * lazily created singleton. setScreen attaches the current activity and loads package,
 * localisation and branding data from it. initControllers then derives the screen-size class,
 * scroll mode and DPI name, and creates the SiteConnectionController that permission, task and
 * logout queries go through. Static fragment-holder registrations let fragment managers be found
 * by fragment tag, newest registration first. Dialog results pass between threads through blocking
 * queues kept in pendingDialogs, host connections are counted per client in hostUsages before a
 * native logout, and launcher shortcuts are rebuilt on a worker thread that gives way to any newer
 * update.
 */
package app.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Base64;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;

import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.nativeif.IIgnitionLib;
import com.mivilin.ignition.android.nativeif.IgnitionLib;
import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.ui.component.WebView4CLS;
import com.mivilin.ignition.android.ui.screen.BaseActivityImpl;
import com.mivilin.ignition.android.ui.screen.FragmentHolderActivity;
import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.Ignition;
import com.mivilin.ignitionpro.android.MainActivityProxy;
import com.mivilin.ignitionpro.android.R;

import app.bga.FileManager;
import app.debugconfig.DeviceUtils;
import app.debugconfig.FragmentStateHolder;
import app.debugconfig.ScreenProvider;
import app.dialog.LoginFragment;
import app.errors.DeviceInfo;
import app.errors.ErrorHandler;
import app.errors.LogListener;
import app.errors.UiDispatcher;
import app.filetransfer.MediaStoreFileSource;
import app.hosts.HostAdapter;
import app.messages.LocalizationHelper;
import app.prefs.SecurePreferences;
import app.tasks.BaseAsyncTask;
import session.SessionState;
import sound.VolumeObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Main controller.
 * Holds global state of the application and provides utility functions to retrieve convenient information.
 */
public class MainController extends BaseController {

	/**
	 * Kept only as the value of pendingAction; this class only stores and returns it and never
	 * acts on it.
	 */
	public static enum PowerAction {
		Reboot,
		Shutdown
	}

	/**
	 * Single shared controller, created by the first getOrCreate or getInstance call and never
	 * cleared in this class.
	 */
	private static MainController instance;
	private static FileLogger.TagLogger log6 = FileLogger.createTagLogger("MainController");
	/**
	 * Static, set from the constructor argument, and tried first by getCurrentFragmentManager,
	 * ahead of any registered holder.
	 */
	private static FragmentManager fragmentManager = null;
	/**
	 * Registered fragment holders in registration order; every access in this class locks on the
	 * list itself.
	 */
	private static ArrayList<FragmentStateHolder> fragmentHolders = new ArrayList<>();
	/**
	 * Set by requestExit and read back through isExitRequested; nothing here resets it.
	 */
	private static boolean exitRequested = false;

	private IIgnitionLib ignitionLib;
	private boolean busy = false;
	/**
	 * Together with initialized, decides isReady; it is set from outside through
	 * setConnectionReady.
	 */
	private boolean connectionReady = false;
	private boolean initialized = false;
	private boolean hostListShown = false;
	private boolean scrollMode;
	private LocalizationHelper localizationHandler;
	private PowerAction pendingAction;
	private SessionState sessionState;
	private ScreenProvider screen;
	private SiteConnectionController connectionController;
	private ErrorHandler settings;
	private VolumeObserver preferenceStore;

	private String appVersion = "4.0.1977";
	private String packageName = null;
	private String countryCode;
	/**
	 * 0 means not computed yet: getScreenSizeClass recomputes while it is 0 and a context exists.
	 * Class 4 means full-screen and is forced on Chrome OS.
	 */
	private int screenSizeClass = 0;
	/**
	 * Maps each queue that a waitForResult caller blocks on to the sender it passed; that sender
	 * is what cancelDialog offers back as the result. Guarded by its own monitor.
	 */
	private HashMap<ArrayBlockingQueue<Object>, Object> pendingDialogs = new HashMap<>();
	/**
	 * For each host id, the client names currently using that host connection; the host is logged
	 * out when the last one is removed.
	 */
	private HashMap<Long, ArrayList<String>> hostUsages = new HashMap<>();
	private String dpiName;

	/**
	 * Search texts and replacements for replaceProductString and replaceBrandString; setScreen
	 * overwrites these defaults with string resources.
	 */
	private String productToReplace = "MiviLin";
	private String brandToReplace = "MiviLin";
	private String productName = "MiviLin";
	private String brandName = "MiviLin";

	/**
	 * Volatile so that sendCommand sees the latest sink from any thread; it is read once into a
	 * local before use.
	 */
	private volatile LogListener commandSink = null;

	/**
	 * Cache for isChromeOs: the checked flag makes the package-manager lookup run at most once.
	 */
	boolean chromeOsDetected = false;
	boolean chromeOsChecked = false;

	/**
	 * The most recent shortcut-update thread; older threads compare themselves against it and stop
	 * once they are superseded.
	 */
	private volatile Thread shortcutThread = null;

	/**
	 * Private, so instances come only from getOrCreate. A null library or error handler is
	 * replaced by a default one, and the fragment manager goes into the static field shared by all
	 * callers.
	 */
	private MainController(IIgnitionLib lib, FragmentManager fm, ErrorHandler settings, UiDispatcher dispatcher) {
		super(dispatcher);
		if (lib == null) {
			lib = new IgnitionLib();
		}
		ignitionLib = lib;
		fragmentManager = fm;
		this.settings = (settings != null) ? settings : new ErrorHandler();
		log6.debug("New MainController created: " + instance, FileLogger.ZONE_T);
	}

	/**
	 * Fills one host list row: the status icon first, then the name and description.
	 */
	public static void bindHostItem(View rowView, Host host, boolean isGroupView) {
		bindHostIcon(rowView, host);
		bindHostText(rowView, host, isGroupView);
	}

	public static boolean isExitRequested() {
		return exitRequested;
	}

	public static boolean isNetworkUnavailable() {
		return !DeviceInfo.isNetworkAvailable();
	}

	public static ErrorHandler getSettings() {
		return getInstance().getSettingsStore();
	}

	public static IIgnitionLib getIgnitionLib() {
		return getInstance().getIgnitionLibrary();
	}

	/**
	 * Passes nulls, so if this is the first access the controller gets a default library and
	 * handler and a null fragment manager and dispatcher.
	 */
	public static synchronized MainController getInstance() {
		return getOrCreate(null, null, null, null);
	}

	/**
	 * The arguments matter only on the first call; once an instance exists they are ignored and
	 * the same object is returned. The method is synchronised so that two threads can't both
	 * create an instance.
	 */
	public static synchronized MainController getOrCreate(IIgnitionLib lib, FragmentManager fm, ErrorHandler settings, UiDispatcher dispatcher) {
		if (instance == null) {
			instance = new MainController(lib, fm, settings, dispatcher);
		}
		return instance;
	}

	/**
	 * Under scoped storage it uses the app-specific external files directory, taking the context
	 * from the controller or else from Ignition.instance, and returns null when neither has one.
	 * Otherwise it returns the shared external storage root.
	 */
	public static String getExternalDirPath() {
		File externalFileDir;
		if (MediaStoreFileSource.SCOPED_STORAGE) {
			Context context = (instance != null) ? instance.getContext() : null;
			if (context == null) {
				context = (Ignition.instance != null) ? Ignition.instance.getApplicationContext() : null;
			}
			if (context == null) {
				return null;
			}

			externalFileDir = context.getExternalFilesDir(null);
		} else {
			externalFileDir = Environment.getExternalStorageDirectory();
		}

		return externalFileDir.toString();
	}

	public static void requestExit() {
		exitRequested = true;
	}

	/**
	 * Stores the mode and registers the ScrollMode preference default: 3 only when both flags are
	 * true, 1 for every other combination. For example, (true, true) gives 3 and (true, false)
	 * gives 1.
	 */
	private void setScrollMode(boolean smode, boolean forLarge) {
		scrollMode = smode;
		prefs.setDefault("ScrollMode", (smode && forLarge) ? 3 : 1);
	}

	public static UiDispatcher getAppConfig() {
		return getInstance().getHelper();
	}

	/**
	 * Forwards the text to the command sink through sendCommand; the text is dropped when no sink
	 * is set.
	 */
	public static void dispatchMessage(String message) {
		MainController instance = getInstance();
		if (instance != null)
			instance.sendCommand(message);
	}

	/**
	 * Does nothing before the controller exists. When a hardware keyboard is exposed
	 * (HARDKEYBOARDHIDDEN_NO), every item is moved to the overflow menu instead of the action bar.
	 */
	public static void updateMenuActions(Menu menu) {
		if (instance != null) {
			Resources resources = instance.getResources();
			Configuration config = null;
			if (resources != null) {
				config = resources.getConfiguration();
			}

			if (config != null && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
				for (int i = 0; i < menu.size(); i++) {
					menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
			}
		}
	}

	/**
	 * Binds host item to the host.
	 *
	 * @param rowView - the inflated view
	 * @param host    - the bind host
	 */
	public static void bindHostIcon(View rowView, Host host) {
		ImageView imgPC = ((ImageView) rowView.findViewById(R.id.hl_imgPC));
		if (host == null || imgPC == null) return;

		// Statuses 1, 0, 2, 3 and 99 each select their own drawable; any other value falls back to
		// the offline icon, the same as 0.
		switch (host.hostStatus) {
			case 1: {
				imgPC.setImageResource(R.drawable.normal_computer);
				break;
			}
			case 0: {
				imgPC.setImageResource(R.drawable.normal_computer_offline);
				break;
			}
			case 2: {
				imgPC.setImageResource(R.drawable.normal_computer_expired);
				break;
			}
			case 3: {
				imgPC.setImageResource(R.drawable.normal_computer_banned);
				break;
			}
			case 99: {
				imgPC.setImageResource(R.drawable.normal_computer_deleted);
				break;
			}
			default:
				imgPC.setImageResource(R.drawable.normal_computer_offline);
		}
	}

	/**
	 * Binds host name and host description to the given host item's layout
	 *
	 * @param rowView       - the inflated view
	 * @param host          - the bind host
	 * @param isGroupedView - if it's the grouped view
	 */
	public static void bindHostText(View rowView, Host host, boolean isGroupedView) {
		if (rowView == null) {
			return;
		}
		if (host == null) {
			return;
		}

		TextView hostName = ((TextView) rowView.findViewById(R.id.hl_hostname));
		TextView hostDesc = ((TextView) rowView.findViewById(R.id.hl_hostdesc));
		if (hostName == null || hostDesc == null) {
			return;
		}

		// The name is shown only in the grouped view; the description is shown whenever it is
		// present.
		if (host.hostName != null && isGroupedView) {
			hostName.setVisibility(TextView.VISIBLE);
			hostName.setText(host.hostName);
		} else {
			hostName.setVisibility(TextView.GONE);
		}
		if (host.hostDescription == null) {
			hostDesc.setVisibility(TextView.GONE);
		} else {
			hostDesc.setVisibility(TextView.VISIBLE);
			hostDesc.setText(host.hostDescription);
		}
		// When the name and description are equal ignoring case, the name is hidden afterwards.
		// For example, name "PC1" with description "pc1" leaves only the description visible, even
		// in the grouped view.
		if(host.hostName != null && host.hostDescription != null && host.hostName.equalsIgnoreCase(host.hostDescription)) {
			hostName.setVisibility(TextView.GONE);
		}
	}

	/**
	 * Creates and stores an empty list for an unseen host id, so the map gains an entry even on a
	 * plain lookup, and callers always get a mutable list back.
	 */
	private ArrayList<String> getHostUsageList(long hostID) {
		ArrayList<String> usages = hostUsages.get(hostID);
		if (usages == null) {
			usages = new ArrayList<>();
			hostUsages.put(hostID, usages);
		}
		return usages;
	}

	/**
	 * Checks whether the current connection has remote control permission.
	 *
	 * @return whether the current connection has remote control permission
	 */
	public static boolean hasRemoteControlPermission() {
		return hasPermission(4);
	}

	/**
	 * Checks whether the current connection has specific permission(s).
	 *
	 * @param permission which is checked on the currently running connection
	 * @return whether the current connection has the specified permission
	 */
	public static boolean hasPermission(int permission) {
		// The mask comes from the native library for the current connection; without a connection
		// it is 0, so every check fails. The test is true when any requested bit is set: with
		// permissions 6, hasPermission(4) is true and hasPermission(1) is false. hasPermission(5)
		// is also true, because bit 4 matches.
		SiteConnectionController connection = getInstance().getConnectionController(false);

		long permissions = connection != null ? getInstance().getIgnitionLibrary().getPermissions(connection.getNativeController(false)) : 0;

		return (permission & permissions) != 0;
	}

	/**
	 * Synchronised on the controller and called by hostLogoutIfLastUsage2, either inline or on its
	 * own thread. A zero native handle sends no logout, and any failure is logged and swallowed.
	 */
	private synchronized void logoutHost(final long hostID) {
		try {
			log6.trace("hostLogoutIfLastUsage().run()", FileLogger.ZONE_ALL);
			SiteConnectionController connection = getConnectionController(false);
			if (connection != null) {
				long native_controller = connection.getNativeController(false);
				if (native_controller != 0)
					getIgnitionLib().hostLogout(native_controller, hostID);
			}
		} catch (Exception e) {
			log6.error("hostLogoutIfLastUsage().run() error: " + e.toString(), FileLogger.ZONE_ALL);
			e.printStackTrace();
		}
	}

	public void updateScreenSizeMode() {
		// Chrome OS is treated as class 4; otherwise the class comes from DeviceUtils.
		if (isChromeOs())
			screenSizeClass = 4;
		else
			screenSizeClass = DeviceUtils.getScreenSizeClass(context);

		// Keeps the smallest screen size class ever seen.
		int screenSizeClassPersistent;
		try {
			// Worked cases: stored 2 with current 3 gives 2; stored 3 with current 1 stores 1 and
			// keeps 1; nothing stored (0) stores the current class. So a device first seen as
			// class 2 stays class 2 even when Chrome OS later yields 4. A failed read or cast is
			// ignored and the fresh class is kept.
			screenSizeClassPersistent = (Integer) getPreferenceOr("smallestScreenEver", 0);
			if (screenSizeClassPersistent != 0 && screenSizeClass >= screenSizeClassPersistent)
				screenSizeClass = screenSizeClassPersistent;
			else
				setPreference("smallestScreenEver", screenSizeClass);
		} catch (Exception e) {
		}

		// Class 1 turns scroll mode off; classes 0, 2 and 3 turn it on; class 4 turns it on with
		// the large default. Any other value leaves the mode unchanged.
		switch (screenSizeClass) {
			case 1:
				setScrollMode(false, false);
				// A break was missing here: falling through overwrote the small-screen mode with
				// scroll mode, so class 1 never kept setScrollMode(false, false).
				break;
			case 0:
			case 2:
			case 3:
				setScrollMode(true, false);
				break;
			case 4:
				setScrollMode(true, true);
				break;
		}
	}

	/**
	 * Only the exact densities listed get a name; any other value, such as 640, or a missing DPI
	 * gives "unknown".
	 */
	public void computeDpiName() {
		Integer dpi = getDpi();
		if (dpi != null) {
			int value = dpi;
			if (value == 120) {
				dpiName = "LDPI";
			} else if (value == 160) {
				dpiName = "MDPI";
			} else if (value == 213) {
				dpiName = "TVDPI";
			} else if (value == 240) {
				dpiName = "HDPI";
			} else if (value == 320) {
				dpiName = "XHDPI";
			} else if (value == 480) {
				dpiName = "XXHDPI";
			} else {
				dpiName = "unknown";
			}
		} else {
			dpiName = "unknown";
		}
	}

	public boolean hasCommandSink() {
		return getCommandSink() != null;
	}

	/**
	 * Searches from the most recently registered holder backwards and returns the first one whose
	 * fragment manager knows the tag. A null tag or no match returns null. Having more than one
	 * holder, or none, is only logged; the search still runs.
	 */
	public FragmentStateHolder findFragmentHolder(String tag) {
		FragmentStateHolder fsHolder = null;
		if (tag == null)
			return fsHolder;

		synchronized (fragmentHolders) {
			int psize = fragmentHolders.size();
			if (psize > 1)
				log6.error("There are more than one active fragment holder!", FileLogger.ZONE_W + FileLogger.ZONE_U + FileLogger.ZONE_T);
			else if (psize == 0)
				log6.warning("There is no active fragment holder!", FileLogger.ZONE_W + FileLogger.ZONE_U + FileLogger.ZONE_T);

			for (int i = psize - 1; i >= 0; i--) {
				FragmentStateHolder fsHolderTmp = fragmentHolders.get(i);
				Fragment fragment = fsHolderTmp.getFragmentManager().findFragmentByTag(tag);
				if (fragment != null) {
					fsHolder = fsHolderTmp;
					break;
				}
			}
		}

		return fsHolder;
	}

	public boolean isConnectionActive() {
		SiteConnectionController connectionController = getConnectionController(false);
		return connectionController != null && connectionController.isLoggedIn();
	}

	/**
	 * Same lookup as findFragmentHolder, but returns null with no fallback;
	 * getFragmentManagerByTag is the variant that falls back.
	 */
	public FragmentManager findFragmentManager(String tag) {
		FragmentManager result = null;

		FragmentStateHolder fsHolder = findFragmentHolder(tag);
		if (fsHolder != null) {
			result = fsHolder.getFragmentManager();
		}
		return result;
	}

	public boolean isReadyAndConnected() {
		boolean isReady = isReady();
		boolean isConnected = isConnectionActive();
		return isReady && isConnected;
	}

	/**
	 * The fragment must not be null; its tag drives the lookup, with the default manager as the
	 * fallback.
	 */
	public FragmentManager getFragmentManagerOf(Fragment f) {
		return getFragmentManagerByTag(f.getTag());
	}

	public boolean isBusy() {
		return busy;
	}

	/**
	 * Tries to return the current fragment manager by the tag of the fragment.
	 * If it can't find it, default current fragment manager in the Main Controller will be retrieved if it's not null.
	 *
	 * @param tag- the fragment's tag
	 * @return the found Fragment manager
	 */
	public FragmentManager getFragmentManagerByTag(String tag) {
		FragmentStateHolder fsHolder = findFragmentHolder(tag);

		if (fsHolder != null)
			return fsHolder.getFragmentManager();
		return getCurrentFragmentManager();
	}

	/**
	 * True for a QWERTY or 12-key hardware keyboard whether or not it is currently exposed; needs
	 * an attached context.
	 */
	public boolean hasHardKeyboard() {
		final Configuration config = context.getResources().getConfiguration();
		return config.keyboard == Configuration.KEYBOARD_QWERTY
		       || config.keyboard == Configuration.KEYBOARD_12KEY;
	}

	/**
	 * Each cancelled waiter receives its own stored sender object as its result.
	 */
	public void cancelAllDialogs() {
		log6.debug("Cancelling all waiting and non-FM dialogs.", FileLogger.ZONE_T);
		try {
			// Iterates over a copy because cancelDialog removes entries from the map.
			synchronized (pendingDialogs) {
				for (ArrayBlockingQueue<Object> pendingQueue : new ArrayList<>(pendingDialogs.keySet())) {
					cancelDialog(pendingQueue);
				}
			}
		} catch (Exception e) {
			log6.error(e.toString(), FileLogger.ZONE_U);
		}
	}

	/**
	 * Returns 'true' if a hard keyboard is available and not hidden.
	 */
	public boolean isHardKeyboardHidden() {
		// Without resources, the keyboard counts as undefined and hidden, so the result is false.
		Resources resources = getResources();
		Configuration config = null;
		if (resources != null) {
			config = resources.getConfiguration();
		}
		final int keyboard = config != null ? config.keyboard : Configuration.KEYBOARD_UNDEFINED;
		final int hardKeyboardHidden = config != null ? config.hardKeyboardHidden : Configuration.HARDKEYBOARDHIDDEN_YES;
		return keyboard != Configuration.KEYBOARD_UNDEFINED
		       && keyboard != Configuration.KEYBOARD_NOKEYS
		       && hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}


	/**
	 * Cancels a dialog by the given queue. Offers the object the queue contains and removes the entry from the queue from the cache.
	 *
	 * @param queue - used to cancel the dialog
	 */
	public void cancelDialog(ArrayBlockingQueue<Object> queue) {
		// Only a queue still registered by waitForResult is woken; it receives the sender stored
		// for it as its result. An unknown or null queue is ignored.
		synchronized (pendingDialogs) {
			if (queue != null && pendingDialogs.containsKey(queue)) {
				queue.offer(pendingDialogs.get(queue));
				pendingDialogs.remove(queue);
			}
		}
	}

	/**
	 * Not cached, unlike isChromeOs, and tests more signals: a chromium brand and manufacturer,
	 * the ARC or PC system features, a cheets device name, or a desk UI mode at 240 dpi or less.
	 * It falls back to the controller's context and returns false when there is none.
	 */
	public boolean isChromeOsDevice(Context context) {
		if (context == null)
			context = getContext();
		if (context == null)
			return false;

		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		PackageManager packageManager = context.getPackageManager();
		boolean isChromium = Build.BRAND != null && Build.BRAND.equals("chromium") && Build.MANUFACTURER.equals("chromium");
		boolean isArcDevice = packageManager.hasSystemFeature("org.chromium.arc.device_management");
		boolean isCheetsDevice = Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
		boolean isPcDevice = packageManager.hasSystemFeature("android.hardware.type.pc") ;
		boolean isDesktop = context.getResources().getDisplayMetrics().densityDpi <= 240 && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_DESK;
		return isChromium || isArcDevice || isCheetsDevice || isPcDevice || isDesktop;
	}

	/**
	 * Gets one pending task and returns it.
	 *
	 * @param id - the task's id, its start time
	 * @return the asked pending task or null if the task is missing.
	 */
	public BaseAsyncTask getTask(long id) {
		// Null when no connection controller exists.
		SiteConnectionController connectionController = getConnectionController(false);
		return connectionController != null ? connectionController.getTask(id) : null;
	}

	public boolean isFullScreen() {
		return getScreenSizeClass() == 4;
	}

	/**
	 * Computes the class on first use, so isFullScreen and isLargeScreen work even before
	 * initControllers. If the computed class is 0, it is computed again on every call.
	 */
	public int getScreenSizeClass() {
		if (screenSizeClass == 0 && context != null) {
			updateScreenSizeMode();
		}
		return screenSizeClass;
	}

	/**
	 * Needs both a finished initControllers and setConnectionReady(true).
	 */
	public boolean isReady() {
		return isInitialized() && connectionReady;
	}

	public SessionState getSessionState() {
		return sessionState;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Attaches the first created activity as context, as ensureActivity does, so that the
	 * keyboard and screen checks have a context on a cold start.
	 */
	public void onActivityCreated(Activity activity) {
		// Activities that aren't AppCompatActivity are ignored.
		if (activity instanceof AppCompatActivity) {
			ensureActivity((AppCompatActivity) activity);
		}
	}

	/**
	 * Cold-start initialisation of the controllers: package info, localisation, screen mode and
	 * the connection controller. Marks the controller initialised.
	 */
	public void initControllers() {
		// The context-dependent steps run only when a context is attached, so setScreen or
		// onActivityCreated must come first for them. The connection controller is created either
		// way, and the controller is marked initialised even without a context.
		log6.debug("Initialising controllers.", FileLogger.ZONE_T);
		if (context != null) {
			initPackageInfo(context);
			getLocalizationHandler();
			updateScreenSizeMode();
			computeDpiName();
		}
		getConnectionController(true);
		initialized = true;
	}

	/**
	 * Resets the counters of the client use summary at the start of the app.
	 */
	public void resetCounters() {
		LMITrackHelper.reset(LMITrackHelper.getSingleClientUseSummaryProperties(true));
	}

	/**
	 * Records the first run of the app ("FirstRun", "FirstRunDate").
	 */
	public void prepareFirstStart() {
		// The default of true means a missing preference counts as a first run; after this call
		// both values are stored and later calls change nothing.
		if ((Boolean) getPreferenceOr("FirstRun", true)) {
			setPreference("FirstRun", false);
			setPreference("FirstRunDate", System.currentTimeMillis());
		}
	}

	/**
	 * Alerts exist only outside the QSR edition, and only while the "ShowAlertsPage" setting is on.
	 */
	public boolean areAlertsSupported() {
		return !DeviceInfo.isQsrEdition() && (Boolean) getPreferenceOr("ShowAlertsPage", true);
	}

	/**
	 * Menu items live in the action bar (API 11 and later) rather than in the old options menu.
	 */
	public static boolean isActionBarMenu() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Records that the host list page has been shown in this session.
	 */
	public void setHostListShown(boolean shown) {
		hostListShown = shown;
	}

	/**
	 * Menu items shown in the action bar must be refreshed when their state changes; an old-style
	 * options menu is prepared each time it opens.
	 */
	public boolean isMenuUpdateNeeded() {
		return isActionBarMenu();
	}

	/**
	 * Runs the task confirmed by the user after a login error (message 237): the login page is
	 * loaded again.
	 */
	public void handlePendingTask() {
		MainActivityImpl mainScreen = getCurrentScreenController();
		Fragment currentFragment = (mainScreen != null) ? mainScreen.getCurrentFragment() : null;
		if (currentFragment instanceof LoginFragment) {
			((LoginFragment) currentFragment).reload2(true, false, false, "handlePendingTask()");
		}
	}

	/**
	 * If the controller had null and newly requested for validity that's going to recreate.
	 *
	 * @param willBeValid - whether the connection controller is going to be used or should be only the active one returned
	 */
	public SiteConnectionController getConnectionController(boolean willBeValid) {
		// With willBeValid, the controller is created if it is missing, or its native handle is
		// refreshed through getNativeController(true), and tracking is reinitialised each time.
		// Without it, the current value is returned as it is, possibly null, and a null is only
		// logged.
		if (willBeValid) {
			if (connectionController == null) {
				log6.debug("New connection controller must be created.", FileLogger.ZONE_T + FileLogger.ZONE_B);
				connectionController = new SiteConnectionController();
			} else {
				connectionController.getNativeController(true);
			}

			LMITrackHelper.forceReinit();
		} else {
			if (connectionController == null) {
				log6.warning("Strange access of connection controller. That was deleted and a new one hasn't been created yet.", FileLogger.ZONE_T + FileLogger.ZONE_B);
			}
		}
		
		return connectionController;
	}

	public BaseActivityImpl getCurrentScreenModel() {
		// FragmentHolderActivity is checked before the general ScreenProvider case, so a context
		// that is both uses the former's getScreen. A context that is neither returns null.
		Context context = getContext();
		if (context != null && context instanceof FragmentHolderActivity)
			return ((FragmentHolderActivity) context).getScreen();
		else if (context != null && (context instanceof ScreenProvider))
			return ((ScreenProvider) context).getScreen();
		return null;
	}

	public boolean isMainScreenActive() {
		MainActivityImpl mainScreen = getCurrentScreenController();

		// True only while the main screen both has window focus and shows its pager.
		return mainScreen != null && mainScreen.hasWindowFocus() && mainScreen.isPagerVisible();
	}

	public boolean isScrollMode() {
		return scrollMode;
	}

	public Locale getLocale() {
		if (context != null) {
			return context.getResources().getConfiguration().locale;
		}
		return null;
	}

	/**
	 * @return whether it's large screen
	 */
	public boolean isLargeScreen() {
		return getScreenSizeClass() >= 3;
	}

	public String getProductName() {
		return productName;
	}

	public boolean isRotated() {
		Display display = getDisplay();

		// Reads the rotation via reflection and falls back to a direct call on failure.
		try {
			// The reflective path counts only 90 and 270 degrees as rotated; the fallback counts
			// any rotation other than 0, including 180.
			boolean landscapeMode = false;

			final int rotation = (Integer) Display.class.getMethod("getRotation").invoke(display);
			landscapeMode = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;

			return landscapeMode;
		} catch (Exception e) {
			return display.getRotation() != Surface.ROTATION_0;
		}
	}

	public Integer getDpi() {
		return DeviceUtils.getDpi(context);
	}

	public boolean isDeviceRegistered() {
		// Registered means the connection controller exists and its server URL is initialised.
		SiteConnectionController connectionLibController = getConnectionController(false);
		return connectionLibController != null ? connectionLibController.isServerUrlInited() : false;
	}

	/**
	 * Returns the local device key (DKL) for the Ignition library. It is created if it doesn't exist yet.
	 *
	 * @return local device key
	 */
	public byte[] getDeviceKeyLocal() {
		// The key is stored as base64 without line breaks under "devicekeylocal". A missing or
		// empty value makes the native library create a new key, which is then saved. If creation
		// returns null nothing is saved, so the next call tries again.
		String dkl_asb64 = (String) getPreference("devicekeylocal");
		byte[] dkl;
		if (dkl_asb64 != null && dkl_asb64.length() > 0) {
			dkl = Base64.decode(dkl_asb64, Base64.NO_WRAP);
		} else {
			log6.debug("Creating new local device key (DKL).", FileLogger.ZONE_K);

			dkl = getIgnitionLib().createDeviceKeyLocale();
			if (dkl != null) {
				setPreference("devicekeylocal", Base64.encodeToString(dkl, Base64.NO_WRAP));
			}
		}
		return dkl;
	}

	/**
	 * Heap figures are divided by 1024 to give KB before logging; needs an attached context for
	 * the activity manager.
	 */
	public void logMemoryInfo() {
		// Get the Java Heap total, free and max memory statistics.
		long jhtotal = Runtime.getRuntime().totalMemory() / 1024;
		long jhfree = Runtime.getRuntime().freeMemory() / 1024;
		long jhmax = Runtime.getRuntime().maxMemory() / 1024;

		// Query for the system memory information.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(mi);

		// Get debug memory info.
		android.os.Debug.MemoryInfo meminfo = new android.os.Debug.MemoryInfo();
		android.os.Debug.getMemoryInfo(meminfo);

		log6.traceShort("--== Process meminfo ==-- ",
		                FileLogger.ZONE_U + FileLogger.ZONE_T);
		log6.traceShort("Free/Total/Max mem.: " + jhtotal + " / " + jhfree + " / " + jhmax + " KB",
		                FileLogger.ZONE_U + FileLogger.ZONE_T);
		log6.traceShort("--== System meminfo ==-- ",
		                FileLogger.ZONE_U + FileLogger.ZONE_T);
		log6.traceShort("Activity manager meminfo, available: " + mi.availMem / 1024 + " KB",
		                FileLogger.ZONE_U + FileLogger.ZONE_T);
		log6.traceShort("Debug meminfo (Private dirty/Pss/Shared dirty):",
		                FileLogger.ZONE_U + FileLogger.ZONE_T);
		log6.traceShort(
				"Dalvik "
						+ meminfo.dalvikPrivateDirty
						+ " / "
						+ meminfo.dalvikPss
						+ " / "
						+ meminfo.dalvikSharedDirty
				,
				FileLogger.ZONE_U + FileLogger.ZONE_T
		);
		log6.traceShort(
				"Native "
						+ meminfo.nativePrivateDirty
						+ " / "
						+ meminfo.nativePss
						+ " / "
						+ meminfo.nativeSharedDirty,
				FileLogger.ZONE_U + FileLogger.ZONE_T
		);
		log6.traceShort(
				"Other "
						+ meminfo.otherPrivateDirty
						+ " / "
						+ meminfo.otherPss
						+ " / "
						+ meminfo.otherSharedDirty,
				FileLogger.ZONE_U + FileLogger.ZONE_T
		);
		log6.traceShort("Debug (Size/Allocated/Freed):",
		                FileLogger.ZONE_U + FileLogger.ZONE_T);
		log6.traceShort(
				"Native heap "
						+ Debug.getNativeHeapSize() / 1024
						+ " / "
						+ Debug.getNativeHeapAllocatedSize() / 1024
						+ " / "
						+ Debug.getNativeHeapFreeSize() / 1024
						+ " KB",
				FileLogger.ZONE_U + FileLogger.ZONE_T
		);
	}

	public Display getDisplay() {
		return DeviceUtils.getDisplay(context);
	}

	public PowerAction getPendingAction() {
		return pendingAction;
	}

	/**
	 * Wakes the waiter with the given answer, then removes the queue from pendingDialogs so that a
	 * later cancelDialog won't offer a second value. ArrayBlockingQueue rejects a null answer with
	 * an exception, and a full queue drops the answer.
	 */
	public void signalDialog(ArrayBlockingQueue<Object> queue, Object answer) {
		if (queue != null) {
			queue.offer(answer);
			synchronized (pendingDialogs) {
				if (pendingDialogs.containsKey(queue)) {
					pendingDialogs.remove(queue);
				}
			}
		}
	}

	public void resetState() {
	}

	public ErrorHandler getSettingsStore() {
		return settings;
	}

	public void createLocalizationHandler() {
		if (getContext() != null) {
			localizationHandler = new LocalizationHelper(getContext());
		}
	}

	/**
	 * Fallback order: the static manager from the constructor, then the oldest registered holder
	 * (index 0, unlike the newest-first tag search), then the main activity's support manager.
	 * Returns null when none applies.
	 */
	@Deprecated
	public FragmentManager getCurrentFragmentManager() {
		FragmentManager result = fragmentManager;
		if (result == null) {
			synchronized (fragmentHolders) {
				if (fragmentHolders.size() > 0) {
					result = fragmentHolders.get(0).getFragmentManager();
				} else if (getMainActivity() != null) {
					result = getMainActivity().getSupportFragmentManager();
				}
			}
		}
		return result;
	}

	/**
	 * A holder already in the list isn't added twice.
	 */
	public void registerFragmentHolder(FragmentStateHolder fsHolder) {
		synchronized (fragmentHolders) {
			if (!fragmentHolders.contains(fsHolder)) {
				fragmentHolders.add(fsHolder);
			}
		}
	}

	/**
	 * A client that registers twice is counted once, so a single hostLogout2 call for it releases
	 * its use.
	 */
	public void registerHostUsage(long host, String client) {
		log6.trace("registerHostConnectionUsage(" + host + "," + client + ")", FileLogger.ZONE_ALL);
		ArrayList<String> usages = getHostUsageList(host);
		if (!usages.contains(client)) {
			usages.add(client);
			log6.debug(client + "'s connection usage is registered successfully.", FileLogger.ZONE_ALL);
		} else {
			log6.warning(client + "'s connection usage was already registered to the host.", FileLogger.ZONE_ALL);
		}
		log6.debug("Not there are " + usages.size() + " connection usage(s) registered for host with " + host + " ID.", FileLogger.ZONE_ALL);
	}

	public IIgnitionLib getIgnitionLibrary() {
		return ignitionLib;
	}

	public void removeFinishedTask(BaseAsyncTask task) {
		SiteConnectionController controller = getConnectionController(false);
		if (controller != null)
			controller.removeFinishedTask(task);
	}

	/**
	 * Reads the secure setting that holds the default input method id; needs an attached context.
	 */
	public String getDefaultInputMethod() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
	}

	/**
	 * replaceAll treats the search text as a regular expression and the replacement as a pattern
	 * in which $ and backslash are special, so the resource strings must follow those rules.
	 */
	public String replaceBrandString(String messageText) {
		return messageText.replaceAll(brandToReplace, brandName);
	}

	public String replaceProductString(String messageText) {
		return messageText.replaceAll(productToReplace, productName);
	}

	/**
	 * Recreates the localization handler if its language differs from the current locale's language.
	 */
	public void runLocalization2() {
		// A null or empty language from the current handler leaves it as it is. Otherwise the
		// language is compared with the configuration locale, ignoring case, and the handler is
		// recreated on a mismatch.
		LocalizationHelper pp = this.getLocalizationHandler();
		if (pp != null) {
			log6.debug(" runLocalization() lang=" + getResources().getConfiguration().locale.getLanguage(), FileLogger.ZONE_W);

			String lang = pp.getLanguage();
			if (lang != null && lang.length() > 0) {
				if (!lang.equalsIgnoreCase(getResources().getConfiguration().locale.getLanguage())) {
					this.createLocalizationHandler();
				}
			}
		}
	}

	/**
	 * Created lazily; it stays null while no context is attached, so callers must handle null.
	 */
	public LocalizationHelper getLocalizationHandler() {
		if (localizationHandler == null) {
			createLocalizationHandler();
		}

		return localizationHandler;
	}

	public boolean isChromeOs() {
		// The checked flag is set before the lookup, so a failed lookup caches false for the
		// controller's lifetime. Only the PC and ARC features and the cheets device name are
		// tested here; isChromeOsDevice has the wider check.
		if (!chromeOsChecked) {
			chromeOsChecked = true;
			try {
				PackageManager pm = getApplicationContext().getPackageManager();
				if (pm != null && (pm.hasSystemFeature("android.hardware.type.pc") || pm.hasSystemFeature("org.chromium.arc.device_management"))) {
					chromeOsDetected = true;
				} else {
					if (Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+")) {
						chromeOsDetected = true;
					}
				}
			} catch (Exception e) { /* NOP */}
		}
		return chromeOsDetected;
	}

	public MainActivityImpl getCurrentScreenController() {
		// The stored screen's getScreen result is cast to MainActivityImpl; the result is null
		// when no screen is set.
		return (screen != null ? (MainActivityImpl) screen.getScreen() : null);
	}

	public void setConnectionReady(boolean connectionReady) {
		this.connectionReady = connectionReady;
	}

	public MainActivityProxy getMainActivity() {
		// setScreen stores only a MainActivityProxy or null, which is what keeps this cast valid.
		return (MainActivityProxy) screen;
	}

	public synchronized void setScreen(ScreenProvider screen) {
		// Only a MainActivityProxy or null replaces the stored screen. Any other provider is still
		// attached as the activity below, and so must be an AppCompatActivity for that cast.
		if (screen == null || screen instanceof MainActivityProxy) {
			this.screen = screen;
		}
		if (screen != null) {
			// The setup below runs only when the provider differs from the attached context, so
			// setting the same activity again keeps the version, strings and VolumeObserver as
			// they were.
			if (!screen.equals(getContext())) {
				attachActivity((AppCompatActivity) screen);
				if (localizationHandler == null) {
					localizationHandler = new LocalizationHelper(getContext());
				}

				PackageManager packageManager = getContext().getPackageManager();
				packageName = getContext().getPackageName();

				log6.info("Application package name: " + packageName, FileLogger.ZONE_T);

				PackageInfo packageInfo = null;
				try {
					packageInfo = packageManager.getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// A failed package lookup keeps the previous version string.
				if (packageInfo != null) {
					appVersion = packageInfo.versionName;
				}

				countryCode = "US";

				preferenceStore = new VolumeObserver(getContext());

				// The replacement pairs come from resources and overwrite the field defaults used
				// by replaceProductString and replaceBrandString.
				productToReplace = context.getString(R.string.default_product_string_to_replace);
				brandToReplace = context.getString(R.string.default_brand_string_to_replace);
				productName = context.getString(R.string.custom_product_string);
				brandName = context.getString(R.string.custom_brand_string);
			}
		} else {
			// Clearing the screen drops the VolumeObserver and, below, the session state.
			this.preferenceStore = null;
		}
		getAppCompatActivity();
		// A fresh SessionState is created on every call while a screen is stored, discarding the
		// previous one.
		if (this.screen != null) {
			sessionState = new SessionState();
		} else {
			sessionState = null;
		}
	}

	public FragmentManager getFragmentManagerFromActivity() {
		return getMainActivity() != null ? getMainActivity().getSupportFragmentManager()  : null;
	}

	public void setPendingAction(PowerAction pendingAction1) {
		pendingAction = pendingAction1;
	}

	public String getPackageName2() {
		return packageName;
	}

	public void setBusy(boolean b) {
		busy = b;
	}

	/**
	 * Only raises the static flag read by isExitRequested; nothing else here ends the app.
	 */
	public void exitApp() {
		MainController.requestExit();
	}

	public SecurePreferences getMessageSink() {
		return prefs;
	}

	/**
	 * Unlike getMessage, this also requires a context and logs an error when the lookup can't be
	 * made; both return an empty string in that case.
	 */
	public String getRawMessage(int messageName) {
		String msg = "";
		if (context != null && localizationHandler != null) {
			msg = localizationHandler.getMessage(messageName);
		} else {
		    log6.error("getRawMessage - context or localizationHandler is null!", FileLogger.ZONE_W);
		}
		return msg;
	}

	/**
	 * The language goes to both the localization handler and FileManager; with no context or
	 * handler, neither of them is changed.
	 */
	public void setLocalizationLanguage(String lang) {
		if (context != null && localizationHandler != null) {
			localizationHandler.setLanguage(lang);
			FileManager.getInstance().setLanguage(lang);
			log6.debug("Localisation language set to lang=" + lang, FileLogger.ZONE_W);
		} else {
			log6.error("Localisation language cannot be set to lang=" + lang, FileLogger.ZONE_W);
		}
	}

	public String getDpiName() {
		return dpiName;
	}

	/**
	 * Returns an empty string instead of a lookup when no context is attached; getFormattedString
	 * below does the same.
	 */
	public String getStringResource(int resourceName) {
		if (context != null) {
			return context.getString(resourceName);
		} else {
			return "";
		}
	}

	public void applyLocalization(TextView text, int messageName) {
		if (localizationHandler != null) {
			localizationHandler.setTextMessage(text, messageName);
		}
	}

	public String getFormattedString(int resourceName, String messageToInsert) {
		if (context != null) {
			return context.getString(resourceName, messageToInsert);
		} else {
			return "";
		}
	}

	public void initPackageInfo(Context context) {
		// Fills in the package name and version only while appVersion is null; a null versionName
		// leaves it null.
		if (appVersion == null) {
			packageName = context.getPackageName();

			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = null;
			try {
				packageInfo = packageManager.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (packageInfo != null && packageInfo.versionName != null) {
				appVersion = packageInfo.versionName;
			}
		}
	}

	public LogListener getCommandSink() {
		return commandSink;
	}

	/**
	 * Registers the queue with the sender unless it is already registered, then blocks the calling
	 * thread, outside the lock, until signalDialog or cancelDialog offers an element. A null queue
	 * returns null at once. An interruption propagates to the caller and leaves the entry in
	 * pendingDialogs.
	 */
	public Object waitForResult(ArrayBlockingQueue<Object> queue, Object sender) throws InterruptedException {
		Object result = null;

		if (queue != null) {
			synchronized (pendingDialogs) {
				if (!pendingDialogs.containsKey(queue)) {
					pendingDialogs.put(queue, sender);
				}
			}

			result = queue.take();
		}
		return result;
	}

	public String getMessage(int messageName) {
		String message = "";
		if (localizationHandler != null) {
			message = localizationHandler.getMessage(messageName);
		}
		return message;
	}

	public void sendCommand(String msg) {
		// The sink is read once into a local, so the null check and the call use the same object;
		// locking on it delivers messages one at a time.
		LogListener commandSink = getCommandSink();

		if (commandSink != null) {
			synchronized (commandSink) {
				commandSink.onLogMessage(msg);
			}
		}
	}

	public String getVersion() {
		return appVersion;
	}

	@Deprecated
	public VolumeObserver getSettingsFor() {
		return preferenceStore;
	}

	/**
	 * Updates the dynamic shortcuts on a separate thread, putting the given host and shortcut type first.
	 * Shortcuts of hosts that no longer exist are dropped.
	 */
	public void updateShortcuts(final Host host, final HostAdapter adapter, final String shortcutType) {
		// Each call replaces shortcutThread, so earlier threads stop at their next
		// this.equals(shortcutThread) check without writing shortcuts or the preference.
		shortcutThread = new Thread() {
			public void run() {
				String hostsAdded = "";
				long startTime = System.currentTimeMillis();
				try {
					if (this.equals(shortcutThread)) {
						// When shortcuts are disabled, every dynamic shortcut is removed instead.
						// A null adapter, or a host with an id of 0 or less, skips the update
						// entirely.
						if ((Boolean) getPreferenceOr("shortcutsEnabled", true)) {
							if (adapter != null && (host == null || host.getHostId() > 0)) {
								if (context != null) {
									ShortcutManager mShortcutManager = context.getSystemService(ShortcutManager.class);
									if (this.equals(shortcutThread)) {
										// The preference holds "hostId:type" entries joined by
										// '|'; the empty piece left by splitting an empty string
										// is skipped. A malformed entry throws, and the outer
										// catch logs it and abandons the whole update.
										String[] shortcuts = ((String) getPreferenceOr("shortcutsShortcuts", "")).split("\\|");
										ArrayList<String> shortcutArray = new ArrayList<String>();
										for (int i = 0; i < shortcuts.length; i++) {
											if (shortcuts[i].length() > 0) {
												shortcutArray.add(shortcuts[i]);
											}
										}
										// hostsToDelete maps each kept host id to the Host object
										// later used for that shortcut's labels and extras.
										HashMap<Long, Host> hostsToDelete = new HashMap<Long, Host>();
										ArrayList<String> shortcutsToDelete = new ArrayList<String>();
										for (String shortcut : shortcutArray) {
											String hostElements[] = shortcut.split(":");
											long hostId = Long.parseLong(hostElements[0]);
											String hostServiceType = hostElements[1];
											Host shortcutHost = adapter.findHost(hostId);
											// Keeps shortcuts of existing hosts, except the one being updated.
											if (shortcutHost != null && (host == null || hostId != host.getHostId() || !hostServiceType.equalsIgnoreCase(shortcutType))) {
												if (!hostsToDelete.containsKey(hostId))
													hostsToDelete.put(hostId, shortcutHost);
											} else {
												// Missing hosts are dropped; the updated one is re-added at the front below.
												shortcutsToDelete.add(shortcut);
											}
										}
										shortcutArray.removeAll(shortcutsToDelete);
										if (!this.equals(shortcutThread)) return;
										// Example: with stored "12:RC|34:FM" and both hosts in the
										// adapter, updating host 34 as FM keeps 12:RC, drops
										// 34:FM, then inserts it first, giving "34:FM|12:RC".
										if (host != null && host.getHostId() > 0) {
											// The updated host goes to the front.
											shortcutArray.add(0, Long.toString(host.getHostId()) + ":" + shortcutType);
											if (!hostsToDelete.containsKey(host.getHostId()))
												hostsToDelete.put(host.getHostId(), host);
										}
										while (shortcutArray.size() > 5) {
											// Keeps at most 5 shortcuts.
											shortcutArray.remove(shortcutArray.size() - 1);
										}
										ArrayList<ShortcutInfo> shortcutList = new ArrayList<ShortcutInfo>();
										for (String shortcut : shortcutArray) {
											String hostElements[] = shortcut.split(":");
											long hostId = Long.parseLong(hostElements[0]);
											String type = hostElements[1];
											Host shortcutHost = hostsToDelete.get(hostId);
											if (hostsAdded.length() > 0) hostsAdded += "|";
											hostsAdded += hostElements[0] + ":" + type;
											// Each shortcut's id is its own "hostId:type" entry;
											// FM and RC pick their own icons, and any other type
											// gets the remaining icon.
											int typeIcon;
											if (type.equalsIgnoreCase("FM"))
												typeIcon = R.drawable.ic_fm;
											else if (type.equalsIgnoreCase("RC"))
												typeIcon = R.drawable.ic_rc;
											else
												typeIcon = R.drawable.ic_bga;
											// The launch intent targets MainActivityProxy as
											// single-top and carries the host id, the type and the
											// host description as extras.
											ShortcutInfo s = new ShortcutInfo.Builder(context, shortcut)
													.setShortLabel(shortcutHost.hostDescription)
													.setLongLabel(shortcutHost.hostDescription)
													.setIcon(Icon.createWithResource(context, typeIcon))
													.setIntent(new Intent(context, MainActivityProxy.class).setAction(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("Shortcut Host", hostId).putExtra("Shortcut Type", hostElements[1]).putExtra("Shortcut Host Original Name", shortcutHost.hostDescription))
													.build();

											shortcutList.add(s);
										}
										// This last check before writing means a superseded thread
										// never overwrites newer shortcuts; the saved preference
										// lists exactly the entries that were published.
										if (!this.equals(shortcutThread)) return;
										mShortcutManager.setDynamicShortcuts(shortcutList);
										setPreference("shortcutsShortcuts", hostsAdded);
									}
								}
							}
						} else {
							clearShortcuts();
						}
					}
				} catch (Exception e) {
					log6.errorWithThrowable("Cannot update shortcuts.", e, FileLogger.ZONE_W);
				}
				// Elapsed time is measured even after a failure; more than 2000 ms logs a warning.
				long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed > 2000)
					log6.warning("Shortcut update was too slow: " + elapsed + "ms", FileLogger.ZONE_W);
			}
		};
		shortcutThread.start();
	}

	public void saveSettings() {
		prefs.clearCredentials();
	}

	public void hideKeyboard(Activity activity, View view) {
		if (activity != null && view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Removes the stored login device id and password; the login name is cleared separately by
	 * clearLoginName.
	 */
	public void clearLoginCredentials() {
		removePreference("logindeviceid");
		removePreference("logindevicepassword");
	}

	public void hostLogout2(long hostID, String client) {
		// Always takes the background-thread path for any resulting logout.
		hostLogoutIfLastUsage2(hostID, client, false);
	}

	public void clearSiteLogin() {
		// Clears the stored login name, the autologin and the web cookies, and only then reloads a
		// login page if one is shown.
		clearLoginName();
		SiteConnectionController.clearAutologin();
		WebView4CLS.clearCookies(true);

		Fragment currentFragment = getCurrentScreenController().getCurrentFragment();
		if ((currentFragment != null) && (currentFragment instanceof LoginFragment)) {
			((LoginFragment) currentFragment).reload2(true, false, false, "clearSiteLoginInputFields()");
		}
	}

	/**
	 * Unregisters the client's usage of the host connection and logs out from the host if it was the last usage.
	 */
	public synchronized void hostLogoutIfLastUsage2(final long hostID, final String client, final boolean inline) {
		log6.trace("hostLogoutIfLastUsage(" + hostID + "," + client + ")", FileLogger.ZONE_ALL);

		ArrayList<String> usages = getHostUsageList(hostID);
		// Reference count example: with usages [A, B], removing A leaves B and skips the logout;
		// removing B then empties the list and logs out. Removing a client from a list that was
		// already empty never logs out, since there were no usages before.
		boolean hadUsagesBefore = usages.size() > 0;

		if (usages.contains(client)) {
			usages.remove(client);
			log6.debug(client + "'s usage is unregistered successfully.", FileLogger.ZONE_ALL);
		} else {
			log6.warning(client + " isn't recorded as user of the connection to the host.", FileLogger.ZONE_ALL);
		}

		boolean areThereUsagesNow = usages.size() > 0;
		boolean shouldLogout = hadUsagesBefore && !areThereUsagesNow;

		if (shouldLogout) {
			// Without inline, the logout runs on a new thread; because logoutHost is synchronised
			// on this controller, it proceeds only after this method returns and releases the
			// lock.
			if (!inline) {
				Thread t = new Thread() {
					public void run() {
						logoutHost(hostID);
					}
				};
				t.start();
			} else {
				logoutHost(hostID);
			}
		} else {
			log6.debug("Skipping logout because there is/are " + usages.size() + " thing(s) left that use(s) the connection to the same host.", FileLogger.ZONE_ALL);
		}
	}

	public void clearLoginName() {
		removePreference("loginname");
	}

	/**
	 * Removes all dynamic shortcuts.
	 */
	public void clearShortcuts() {
		// Failures from the shortcut service are logged, not thrown, and nothing happens without a
		// context.
		try {
			if (context != null) {
				context.getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
			}
		} catch (Exception e) {
			log6.errorWithThrowable("Cannot clear shortcuts.", e, FileLogger.ZONE_W);
		}
	}

	public void unregisterFragmentHolder(FragmentStateHolder fsHolder) {
		// Removing a holder that isn't registered does nothing.
		synchronized (fragmentHolders) {
			if (fragmentHolders.contains(fsHolder)) {
				fragmentHolders.remove(fsHolder);
			}
		}
	}
}
