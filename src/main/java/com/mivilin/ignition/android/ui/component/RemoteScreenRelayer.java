/*
 * Relays keyboard input to a remote-control screen by filling in RelayEditText's hooks: key and
 * text forwarding, key interception and focus reset all go to the activity or session held by
 * RemoteController. bind supplies the host screen and session and asks the session for a remote
 * sync; until then input is inactive and relaying disabled.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import app.flow.RemoteController;
import app.remotecontrol.RemoteControlScreen;

import input2.RelayEditText;

public class RemoteScreenRelayer extends RelayEditText {
    protected RemoteControlScreen inputHost;
    protected RemoteController session;

    public RemoteScreenRelayer(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected boolean isInputActive() {
        // Input counts as active only once bind has supplied a host.
        return inputHost != null;
    }

    @Override
    protected boolean isRelayEnabled() {
        return session != null;
    }

    @Override
    protected boolean isForwardingEnabled() {
        // Forwarding is on only while the session reports a connected activity; the hooks below
        // call that activity directly.
        return session.getConnectedActivity() != null;
    }

    @Override
    protected boolean forwardKey(int keyCode, KeyEvent event) {
        // Forwarded keys are tagged "internal", while the intercepted key events below are tagged
        // "external".
        return session.getConnectedActivity().handleKey("internal", keyCode, event);
    }

    @Override
    protected void forwardText(CharSequence text, int keyCode) {
        session.getConnectedActivity().commitText(text, keyCode);
    }

    @Override
    protected boolean interceptKeyDown(int keyCode, KeyEvent event) {
        return session.getConnectedActivity().dispatchKeyEventFromRelayer("external", event);
    }

    @Override
    protected boolean interceptBackKey(KeyEvent event) {
        return session.getConnectedActivity().dispatchKeyEvent("external", event);
    }

    @Override
    protected boolean interceptKeyUp(int keyCode, KeyEvent event) {
        return session.getConnectedActivity().dispatchKeyEventFromRelayer("external", event);
    }

    @Override
    protected void onFocusReset() {
        // A focus reset asks the session for a fresh remote sync.
        session.requestRemoteSync();
    }

    /** A touch on the remote screen moves the host's caret: typing starts anew. */
    public void onTouchDown() {
        resetContent();
    }

    public void bind(RemoteControlScreen host, RemoteController session) {
        inputHost = host;
        this.session = session;
        session.requestRemoteSync();
    }
}
