/*
 * Declares the Java side of a JNI boundary: every member is a static native method with no Java
 * body, so each call goes to a native library that must be loaded before the first call, or the
 * JVM throws UnsatisfiedLinkError. Most methods take a long handle first, named nativeObject or
 * connID, plus an int requestID. nCreateNativeConnectionController is the only declaration that
 * returns a long without taking such a handle. Several methods also take mutable containers such
 * as ArrayList, ComputerList, ProfileList, Host or arrays alongside their return value.
 */
package com.mivilin.ignition.android.nativeif;

import com.mivilin.ignition.android.model.ComputerList;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.model.HostAlert;
import com.mivilin.ignition.android.model.ProfileList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The class has no fields and no instance members, and protected static access lets subclasses and
 * classes in this package call the natives directly.
 */
public class IgnitionAPIEntry {
    protected static native long nRegisterNewFilesClient(long nativeObject, int requestID,
            HashMap<String, String> data);

    protected static native long nRemoveFilesClient(long nativeObject, int requestID,
            HashMap<String, String> data);

    protected static native boolean nGetHasAlerts(long nativeObject, int requestID);

    /**
     * The declared return type is plain Object, so callers must cast the result themselves.
     */
    protected static native Object nGetHostAlertDetails(long nativeObject, int requestID, long ID);

    protected static native long nGetHostAlertList(long nativeObject, int requestID, ArrayList<HostAlert> list);

    protected static native long nSendAcknowledgeAlert(long nativeObject, int requestID, long ID);

    protected static native int nWOLWakeUpHost(long nativeObject, int requestID, long ID);

    /**
     * Takes an array of IDs and returns a new array, unlike nUpdateWOLReadyHosts, which pairs the
     * ID array with a ComputerList argument.
     */
    protected static native long[] nWOLAreHostOnline(long nativeObject, int requestID, long[] IDs);

    protected static native int nUpdateWOLReadyHosts(long nativeObject, int requestID, long[] IDs, ComputerList list);


    protected static native void nInitialize();

    protected static native byte[] nCreateDeviceKeyLocale();

    /**
     * The native implementation receives these eighteen arguments by position only, so reordering,
     * adding or removing a parameter here must be mirrored on the native side.
     */
    protected static native void nSetDeviceProperties(long nativeObject, String uuid, int type, String name, String model,
            String os, String osVersion, String cpuCores, String memory, String name2, String name3,
            String name4, String name5, String name6, String name7, String name8, String name9, String name10);

    protected static native void nSetNativeLogging(boolean enabled);

    protected static native void nSyncTrackingConsts();

    /**
     * Takes no handle of its own; the callbacks object passed here gives native code a Java object
     * it can invoke methods on.
     */
    protected static native long nCreateNativeConnectionController(SiteAndDeviceNativeCallbacks calbacks,
            int i, int i2, int i3, String trackerV);

    protected static native void nDeleteNativeConnectionController(long connID);

    protected static native int nGetHTTPStatus(long connID, int requestID);

    protected static native int nCreateNewServerConnection(long connID, String URL, String parameter, int mode,
            long settings);

    protected static native boolean nIsServerURLInited(long connID, int requestID);

    protected static native String nGetMainSiteHost(long connID, int requestID);

    protected static native int nLogout(long connID, int requestID);

    protected static native int nGetPermissions(long connID, int requestID);

    protected static native int nGetProfileList(long connID, int requestID, ProfileList profilesOut);

    protected static native long nGetActualProfileID(long connID, int requestID);

    protected static native int nRequestProfileAccess(long connID, int requestID, long value);

    protected static native int nSetActualProfile(long connID, int requestID, long value);

    protected static native int nGetComputerList(long connID, int requestID, ComputerList computer_list);

    protected static native int nUpdateDeviceData(long connID, int requestID);

    protected static native String nGetErrorDetails(long connID, int requestID);

    protected static native String nGetErrorTicket(long connID, int requestID);

    protected static native int nPing(long connID, int requestID);

    protected static native int nDoSiteLogin(long connID, int requestID);

    protected static native int nDoInterruptPage(long connID, int requestID, String jsonDataForID, int type);

    protected static native int nDoHostLogin(long connID, int requestID, Host host, HostLoginNativeCallbacks host_data,
            int mode, boolean option);

    protected static native int nConnectToHostWithForwardUrl(long connID, int requestID, String forwardURL,
            String hostID);

    protected static native int nHostLogout(long connID, int requestID, long value);

    /**
     * The four booleans are positional flags with no names on the native side, so swapping two
     * arguments still compiles and links.
     */
    protected static native String nGetCLSLoginURL(long connID, int requestID, String clsServer, boolean sendDeviceUUID, String deviceUUID,
            boolean sendDisplayName, boolean sendProfile, boolean useHttpsForCLS);

    protected static native String nGetCLSRedirectURL(long connID, int requestID);

    protected static native void nPipeStdoutToLogcat();

    /**
     * Returns an untyped Object array, so callers must know and cast each element's type.
     */
    protected static native Object[] nParseCLSLoginParameters(long connID, int requestID, String data);

    protected static native int nGetHostWithForwardUrl(long connID, int requestID, String forwardURL, Host host);

    protected static native long nRemoteReboot(long connID, int requestID, long value);

    protected static native long nRemoteShutdown(long connID, int requestID, long value);

    protected static native long nGetDefaultProfileID(long connID, int requestID);

    protected static native long nGetSessionInfo(long connID, int requestID, long sessionID, ArrayList<String> result);

    protected static native long nGetTracking(long connID, int requestID);

    /**
     * Java Strings are immutable, so the String[] result parameter is the only way text can come
     * back besides the int return, because native code can store into the array's elements.
     */
    protected static native int nGenerateCryptedHostCredentialsForAutologin(long connID,
            int requestID, long hostID, String an, String userName, String domain,
            String password, byte[] deviceKey, String[] result);

    /**
     * Returns a ComplexJNIObject and takes a callbackId, whereas nSetComputerNotes returns a long
     * and takes the notes text as an extra argument.
     */
    protected static native ComplexJNIObject nGetComputerNotes(long connID, int requestID,long computerID, String an,
                                                               long callbackId);

    protected static native long nSetComputerNotes(long connID, int requestID,long computerID, String an, long callbackID,
                                                   String notes);

    protected static native long nBGACall(long connID, int requestID, long sessionID,
            String an, int timeout, ArrayList<String> ret);

    /**
     * As with the credentials call above, the String[] code array lets native code hand back
     * strings through its elements.
     */
    protected static native int nCreatePasswordTicket(long connID, int requestID, String[] code);

    protected static native ComplexJNIObject nGenerateDeploymentLink(long connID, int requestID);

    protected static native int nGetCurrentComputerList(long connID, int requestID, ComputerList computer_list);

    protected static native int nGetHostDetails(long connID, int requestID, Host host);
}
