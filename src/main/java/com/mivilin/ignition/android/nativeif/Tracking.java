/*
 * Forwards analytics calls from Java to a native tracker object. Each public wrapper asks the
 * Ignition library for the tracker's native handle at call time. It calls the matching native
 * method only when that handle is non-zero, so calls made while the handle is 0 are dropped
 * without error.
 */
package com.mivilin.ignition.android.nativeif;

import app.controller.MainController;

public class Tracking {

    /**
     * Each native method takes the tracker handle first, then, depending on the method, an event
     * name, a parameter name and a value.
     */
    protected static native void nativePost(long pTracker, String event);
    protected static native void nativePostWithUserId(long pTracker, String event, String userid, String hash);
    protected static native void nativeSetAppType(long pTracker, String appType);
    protected static native void nativeSetAppVersion(long pTracker, String appVersion);
    protected static native void nativeSetModelType(long pTracker, String modelType);
    protected static native void nativeSetOSVersion(long pTracker, String osVersion);
    protected static native void nativeSetPlatform(long pTracker, String platform);
    protected static native void nativeSetBoolean(long pTracker, String event, String param, boolean val);
    protected static native void nativeSetInteger(long pTracker, String event, String param, int val);
    protected static native void nativeSetString(long pTracker, String event, String param, String val);
    protected static native void nativeInc(long pTracker, String event, String param);
    protected static native void nativeYes(long pTracker, String event, String param);
    protected static native void nativeNo(long pTracker, String event, String param);
    protected static native void nativeResetAll(long pTracker);
    protected static native void nativeResetEvent(long pTracker, String event);
    
    /*
     * 
     * Convenience functions
     * 
     */
    public static long GetPtrNativeTracking() {
    	MainController.getInstance();
		// The handle is not cached, so every wrapper sees whatever tracker the library holds at
		// that moment; callers treat a returned 0 as no tracker and skip the native call.
		return MainController.getIgnitionLib().getTracking();

    }
    /**
     * Inc, No and Yes each name an event and a parameter and carry no value of their own.
     */
    public static void Inc(String event, String param) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeInc(ptr, event, param);    	
    }
    public static void No(String event, String param) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeNo(ptr, event, param);    	
    }
    public static void Post(String event) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativePost(ptr, event);    
    }
    /**
     * Like Post, but also passes a user id and hash to the tracker.
     */
    public static void PostWithUserId(String event, String userid, String hash) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativePostWithUserId(ptr, event, userid, hash);    
    }
    /**
     * SetBoolean, SetInteger and SetString attach a typed value to a parameter of an event.
     */
    public static void SetBoolean(String event, String param, boolean val) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeSetBoolean(ptr, event, param, val);    	
    }
    public static void SetInteger(String event, String param, int val) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeSetInteger(ptr, event, param, val);    	
    }    
    public static void SetString(String event, String param, String val) { 
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeSetString(ptr, event, param, val); 	 
    }
    /**
     * ResetAll takes no event, while ResetEvent passes its single argument as the event to reset.
     */
    public static void ResetAll() { 
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeResetAll(ptr);    	 
    }
    public static void ResetEvent(String hash) { 
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeResetEvent(ptr, hash);
    }
    /**
     * SetAppType through SetPlatform set tracker-wide attributes and take no event name.
     */
    public static void SetAppType(String appType) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeSetAppType(ptr, appType);
    }
    public static void SetAppVersion(String appVersion) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeSetAppVersion(ptr, appVersion);
    }
    public static void SetModelType(String modelType) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeSetModelType(ptr, modelType);
    }
    public static void SetOSVersion(String osVersion) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeSetOSVersion(ptr, osVersion);
    }    
    public static void SetPlatform(String platform) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeSetPlatform(ptr, platform);
    }
    public static void Yes(String event, String param) {
    	long ptr = GetPtrNativeTracking();
    	if(ptr != 0)
    		nativeYes(ptr, event, param);
    	
    }
}
