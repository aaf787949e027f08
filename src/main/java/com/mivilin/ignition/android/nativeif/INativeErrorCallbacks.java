/*
 * Error callback in two forms, with or without details; HostLoginNativeCallbacks holds errors
 * until its next prompt.
 */
package com.mivilin.ignition.android.nativeif;

public interface INativeErrorCallbacks {

    abstract public void onError(int errorCode, String errorMsg);

    abstract public void onError(int errorCode, String errorMsg, String errorDetails);
}
