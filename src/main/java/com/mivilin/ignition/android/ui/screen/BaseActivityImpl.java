/*
 * Holds per-screen state and default behaviour that FragmentHolderActivity hands its Activity
 * callbacks to. The activity calls the *2 lifecycle methods, which keep lifecycleState and the
 * stateSaved and finishing flags. The key, trackball and search hooks return false so the
 * activity's own handling runs, while the menu hooks return true. A NotificationQueue is built in
 * onPostCreate with this object's handler. The activity's pause and resume are passed on to it,
 * and showFragment queues dialogs on it. Until onPostCreate, calls that use the queue do nothing.
 */
package com.mivilin.ignition.android.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import app.controller.BaseTaskHandler;
import app.debugconfig.ScreenProvider;
import app.events.DialogMessage;
import app.events.NotificationQueue;

public class BaseActivityImpl {

	/**
	 * Set to a BaseTaskHandler by the constructor. A replacement through setHandler must come
	 * before onPostCreate, because the queue takes the handler at that point.
	 */
	protected Handler handler;

	/**
	 * Set by onSaveInstanceState and cleared again by onResume2, onRestoreInstanceState or reset.
	 */
	private boolean stateSaved;
	private boolean finishing;
	// 0: stopped, 1: started or resumed, 2: paused
	private int lifecycleState;

	public BaseActivityImpl() {
		stateSaved = false;
		finishing = false;
		lifecycleState = 0;

		setHandler(new BaseTaskHandler());
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	public void onFinish() {
		finishing = true;
	}

	public Handler getHandler() {
		return handler;
	}

	public int getLifecycleState() {
		return lifecycleState;
	}

	public boolean isFinishing() {
		return finishing;
	}

	public boolean isStateSaved() {
		return stateSaved;
	}

	/**
	 * True when the base class has already handled the last activity result. The base class
	 * handles none itself, so each result reaches the subclass.
	 */
	public boolean isResultHandled() {
		return false;
	}

	/**
	 * True while another screen (onboarding, unlock, ...) is shown over this one, i.e. this one
	 * is paused or stopped.
	 */
	public boolean isOverlayShown() {
		return lifecycleState != 1;
	}

	/**
	 * Returns the flags and state to their constructor values. Both parameters are ignored, and
	 * the handler and queue are kept.
	 */
	public void reset(ScreenProvider screenProvider, Bundle savedInstanceState) {
		stateSaved = false;
		finishing = false;
		lifecycleState = 0;
	}

	public void onRestart2() {
		lifecycleState = 1;
	}

	public void onDestroy() {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@SuppressWarnings("UnusedParameters")
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Returning true lets the menu open; FragmentHolderActivity returns this value as is,
		// without calling super.
		return true;
	}

	public void onNewIntent(Intent intent) {
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	public void onOptionsMenuClosed(Menu menu) {
	}

	public void onPause2() {
		// The queue is paused before the state moves to 2.
		if (listener != null) {
			listener.pause();
		}
		lifecycleState = 2;
	}

	/**
	 * @see android.app.Activity#onPostCreate(Bundle)
	 */
	protected void onPostCreate(
			@SuppressWarnings("unused") Bundle savedInstanceState,
			FragmentActivity fragmentActivity) {
		initListener(fragmentActivity, getHandler());
	}

	public void onPostResume() {
		if (listener != null) {
			listener.resume();
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		stateSaved = false;
	}

	public void onResume2() {
		lifecycleState = 1;
		stateSaved = false;
	}

	public void onSaveInstanceState(Bundle outState) {
		stateSaved = true;
	}

	public boolean onSearchRequested() {
		return false;
	}

	public void onStart2() {
		lifecycleState = 1;

	}

	public void onStop2() {
		lifecycleState = 0;
	}

	public boolean onTrackballEvent(@SuppressWarnings("unused") MotionEvent event) {
		return false;
	}

	public boolean onPrepareOptionsMenu2(@SuppressWarnings("unused") Menu menu) {
		return true;
	}

	public boolean onCreateOptionsMenu2(@SuppressWarnings("unused") Menu menu) {
		return true;
	}

	/**
	 * Passes the value on to the queue's removeNotification; does nothing before the queue exists.
	 */
	public void setOrientation(int orientationType) {
		if (listener != null) {
			listener.removeNotification(orientationType);
		}
	}

	private NotificationQueue listener;

	protected void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setListener(NotificationQueue listener) {
		this.listener = listener;
	}

	public NotificationQueue getListener() {
		return listener;
	}

	/**
	 * Dialogs passed before onPostCreate are dropped, since there is no queue yet.
	 */
	public void showFragment(DialogMessage dialog) {
		if (listener != null) {
			listener.enqueue(dialog);
		}
	}

	/**
	 * Replaces any earlier queue; the old one is not paused or detached here.
	 */
	public void initListener(FragmentActivity fragment, Handler mHandler) {
		setListener(new NotificationQueue(fragment, mHandler));
	}

	/**
	 * Re-points the existing queue at another activity and handler instead of creating a new one.
	 */
	public void attachFragment(FragmentActivity fragment, Handler h) {
		if (listener != null) {
			listener.attach(fragment, h);
		}
	}
}
