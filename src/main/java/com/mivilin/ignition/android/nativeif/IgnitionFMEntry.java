/*
 * Declares the JNI entry points of the native file manager as protected static methods for callers
 * in this package and in subclasses. The groups cover cloud accounts, a controller, panels created
 * under it, listing and editing of panel contents, transfers, and the view options of each panel.
 * Native objects are passed as long handles. A create call returns a controller, panel or transfer
 * handle, and later calls get that handle back until the matching destroy call. The library that
 * implements these symbols must be loaded before the first call, or the JVM throws
 * UnsatisfiedLinkError.
 */
package com.mivilin.ignition.android.nativeif;

import com.mivilin.ignition.android.fm.FMAccount;
import com.mivilin.ignition.android.fm.FMPanelInfo;
import com.mivilin.ignition.android.preference.FMCloudParams;
import com.mivilin.ignition.android.preference.FMContextParams;
import com.mivilin.ignition.android.preference.FMHostParams;
import com.mivilin.ignition.android.preference.FMLocalParams;
import com.mivilin.ignition.android.preference.FMTransferProgressInfo;
import com.mivilin.ignition.android.preference.LMIDrive;
import com.mivilin.ignition.android.preference.LMIFile;

/**
 * Native entry points of the file manager.
 */
public class IgnitionFMEntry {

	// FMCloudAccounts

	protected native static boolean nFMLoadAccounts(FMCloudAccountsNativeCallbacks callbacks);

	/**
	 * Two separate counts, all accounts and visible accounts.
	 */
	protected native static int nFMGetNAccounts();

	protected native static int nFMGetNVisibleAccounts();

	/**
	 * Accounts are reached either by position or by int ID. Later calls take either the int ID or
	 * a long accountHandle, so the two must not be swapped.
	 */
	protected native static FMAccount nFMGetAccountByIndex(int index);

	protected native static FMAccount nFMGetAccountByID(int id);

	protected native static String nFMGetAccountDescription(long accountHandle);

	protected native static void nFMSetDescription(int id, String description);

	protected native static String nFMGetAccountUsername(long accountHandle);

	/**
	 * Remember-password can be set by ID, which returns nothing, or by handle, which reports a
	 * boolean.
	 */
	protected native static void nFMSetRememberPassword(int id, boolean rememberPassword);

	protected native static boolean nFMIsAccountRememberPassword(long accountHandle);

	protected native static boolean nFMSetAccountRememberPassword(long accountHandle, boolean rememberPassword);

	protected native static void nFMSetAccountPassword(long accountHandle, String password);

	/**
	 * Saving works by ID and reports success as a boolean.
	 */
	protected native static boolean nFMSaveAccount(int id);

	protected native static void nFMRemoveAccount(int id);

	/**
	 * Each add call takes the credentials directly and returns an int.
	 */
	protected native static int nFMAddCubbyAccount(String username, String password, boolean rememberPassword);

	protected native static int nFMAddWebDAVAccount(String serverAddress, String username, String password, boolean rememberPassword);

	protected native static int nFMAddGoogleDriveAccount(String username, String password, boolean rememberPassword);

	// FMCloudConnectNative

	protected native static long nFMCreateNativeFMController(FMNativeCallbacks callbacks, String dataPath, String tempPath,
			String cloudAuthUrl, String cloudNotificationEndpoint);

	/**
	 * Takes the handle returned by nFMCreateNativeFMController.
	 */
	protected native static void nFMDestroyNativeFMController(long nativeControllerHandle);

	/**
	 * Every panel create call takes the controller handle plus an Object for the Android panel.
	 * The host panel also takes a session ID and a connection handle.
	 */
	protected native static long nFMCreateNativeHostFMPanel(long nativeControllerHandle, Object androidPanelHandle, FMHostParams fmHostParams, long sessionID, long connHandle);

	protected native static long nFMCreateNativeLocalFMPanel(long nativeControllerHandle, Object androidPanelHandle, FMLocalParams fmLocalParams);

	/**
	 * Cloud panels also take callbacks, a panel number and a flag about updating the access token.
	 */
	protected native static long nFMCreateNativeCloudFMPanel(long nativeControllerHandle, Object androidPanelHandle, FMCloudConnectNativeCallbacks callbacks,
			FMCloudParams fmCloudParams, int panelNumber, boolean updataAccessToken);

	/**
	 * Ends a panel handle from any of the three create calls.
	 */
	protected native static void nFMDestroyFMPanel(long nativePanelHandle);

	protected native static String nFMGetPathOfPanel(long nativePanelHandle);

	/**
	 * The new directory is passed both as one string and split into path elements.
	 */
	protected native static boolean nFMChangeDirectory(long nativePanelHandle, String newDir, String[] pathElements);

	protected native static LMIDrive[] nFMGetDriveList(long nativePanelHandle);

	/**
	 * A second form of the drive list call, separate from nFMGetDriveList.
	 */
	protected native static LMIDrive[] nFMGetDriveListForced(long nativePanelHandle);

	protected native static String nFMGetPathSeparatorOfPanel(long nativePanelHandle);

	protected native static long nFMGetFileCount(long nativePanelHandle);

	/**
	 * A file is fetched by a long fileID within the panel given by its handle.
	 */
	protected native static LMIFile nFMGetFile(long nativePanelHandle, long fileID);

	protected native static boolean nFMMakeDirectory(long nativePanelHandle);

	/**
	 * Files to delete are named in slaveNames.
	 */
	protected native static boolean nFMDeleteFiles(long nativePanelHandle, String[] slaveNames);

	protected native static boolean nFMRename(long nativePanelHandle, String newName);

	protected native static boolean nFMRefresh(long nativePanelHandle);

	/**
	 * Takes ignitionHandle and slaveHandle, not a panel handle, and returns a transfer handle.
	 */
	protected native static long nFMCreateOpenTransfer(long ignitionHandle, long slaveHandle, String masterPath, String slaveName, String currentPath,
			FMLocalParams FmLocalParams);

	/**
	 * One call serves both copy and move, chosen by op, between a source panel and a destination
	 * panel.
	 */
	protected native static long nFMCreateCopyMoveTransfer(long sourcePanelHandle, int op, FMContextParams fmContextParamsSrc, long destPanelHandle,
			String path, String[] fileNames, long docHostEvent, String slaveCookie);

	/**
	 * Returns a progress object for a transfer handle, so progress is read by calling again.
	 */
	protected native static FMTransferProgressInfo nFMGetTransferProgressInfo(long transferHandle);

	/**
	 * Ends the handle from either transfer create call.
	 */
	protected native static void nFMDestroyTransfer(long transferHandle);

	protected native static boolean nFMGetShowAllFolders(long panelHandle);

	protected native static boolean nFMGetShowHiddenFiles(long panelHandle);

	protected native static boolean nFMGetShowSystemFiles(long panelHandle);

	/**
	 * Each view option has a getter and a setter per panel, and the setters return a boolean.
	 */
	protected native static boolean nFMShowAllFolders(long panelHandle, boolean show);

	protected native static boolean nFMShowHiddenFiles(long panelHandle, boolean show);

	protected native static boolean nFMShowSystemFiles(long panelHandle, boolean show);

	protected native static FMPanelInfo nFMGetPanelInfo(long panelHandle);

	/**
	 * Takes no handle.
	 */
	protected native static void nFMInitSSL();
}
