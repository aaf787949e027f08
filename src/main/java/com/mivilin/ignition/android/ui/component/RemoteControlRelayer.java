/*
 * Input view that forwards key events, key codes and text to a remote-control session's input
 * handler. bind stores the connection and session and activates the session; hasConnection and
 * hasSession report whether those were stored. The relay methods dereference the session and its
 * handler directly, so they need bind to have run with a session that has a handler.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.mivilin.ignition.android.rc.session.RemoteControlConnection;
import com.mivilin.ignition.android.rc.session.RemoteControlSession;

public class RemoteControlRelayer extends RemoteInputView {
    
    /**
     * Set only by bind. hasConnection reports whether a connection was stored.
     */
    protected RemoteControlConnection connection;
    protected RemoteControlSession session;

    public RemoteControlRelayer(Context context) {
        super(context);
    }

    public RemoteControlRelayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteControlRelayer(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Binds the relayer to a connection and session and activates the session.
     * 
     * @param connection
     * @param session
     */
    public void bind(RemoteControlConnection connection, RemoteControlSession session) { 
        this.connection = connection;
        this.session = session;
        
        // The session is activated as soon as it is bound, so a null session throws here.
        session.activate();
    }
    
    @Override
    protected boolean hasConnection() {
        return connection != null;
    }

    @Override
    protected boolean hasSession() {
        return session != null;
    }

    @Override
    protected boolean hasInputHandler() {
        // Reads the handler from the session, which needs a bound session.
        return session.getInputHandler() != null;
    }
    
    @Override
    protected boolean relayKeyEvent(KeyEvent event) {
        return session.getInputHandler().handleKeyEvent(event);
    }

    @Override
    protected boolean relayKeyDown(int keyCode, KeyEvent event) {
        // Key down and key up both go to handleKey and pass only the event.
        return session.getInputHandler().handleKey(event);
    }

    @Override
    protected boolean relayKeyUp(int keyCode, KeyEvent event) {
        return session.getInputHandler().handleKey(event);
    }
    
    @Override
    protected boolean relayKeyCode(int keyCode, KeyEvent event) {
        // Unlike the key down and key up relays, this one passes the key code along with the
        // event.
        return session.getInputHandler().handleKeyCode(keyCode, event);
    }

    @Override
    protected void relayText(CharSequence buffer, int newCursorPos) {
        session.getInputHandler().sendText(buffer, newCursorPos);
    }

    @Override
    protected void activateSession() {
        session.activate();
    }
}
