/*
 * Shows a host volume setting as a 0 to 100 seek bar inside a preference row, holding an int
 * progress that starts from the controller's stored "HostVolume" value. User drags and D-pad
 * left/right presses passed to onKeyDown both go through setProgress, which clamps the value and,
 * when handed the bar, writes it into the row's summary text. The value is persisted only when a
 * touch drag ends.
 */
package com.mivilin.ignition.android.ui.component;

import static com.mivilin.ignition.android.util.FileLogger.ZONE_K;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_S;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_W;
import static com.mivilin.ignition.android.util.FileLogger.ZONE_X;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.controller.MainController;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

public class VolumePreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private static FileLogger.TagLogger logger = FileLogger.createTagLogger("VolumePreference");
	
	private SeekBar seekBar;
	
	/**
	 * Current volume, always kept within 0..100 by clampProgress; this is what onStopTrackingTouch
	 * persists.
	 */
	private int progress;
	
	public VolumePreference(Context context) {
		super(context);
		
		setWidgetLayoutResource(R.layout.pref_volume);
		
		// restore volume setting
		setProgress(loadHostVolume());
	}

	private int loadHostVolume() {
		return (int) MainController.getInstance().getPreference("HostVolume");
	}
	
	// make sure the value is in range
	private int clampProgress(int value) {
		// Example: 150 becomes 100, -3 becomes 0, 42 is returned unchanged.
		if (value>100)
			value = 100;
		else if (value<0) value = 0;
		
		return value;
	}
	
	public int getProgress() {
		return progress;
	}
	
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
    	super.onBindViewHolder(holder);
    	
    	seekBar = (SeekBar) holder.itemView.findViewById(R.id.seekbar);
    	seekBar.setOnSeekBarChangeListener(this);

    	// Same bounds as clampProgress, so the bar and the field agree.
    	seekBar.setMax(100);
    	
    	// Each bind refreshes the bar from the stored setting, not from the in-memory progress
    	// field.
    	int value = loadHostVolume();
    	seekBar.setProgress(value);
    	
    	// Returning true stops the SeekBar's own key handling from moving the bar, so D-pad
    	// changes go only through onKeyDown.
    	seekBar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// consume all key events
            	return true;
            }
        });
    }

	/**
	 * Steps by one per press: the field is clamped first and the bar is then synced from it, so at
	 * 100 a right press leaves both at 100. Other keys return false for the caller to handle.
	 */
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				
				setProgress(getProgress()+1);
				seekBar.setProgress(getProgress());
				
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				
				setProgress(getProgress()-1);
				seekBar.setProgress(getProgress());
	            
	            return true;
	            
			default:
				return false;
		}
    }
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {		
		logger.trace("onProgressChanged() - progress:"+progress+" fromUser:"+fromUser, ZONE_W+ZONE_S);
		
		// Programmatic bar updates from bind and onKeyDown also fire this listener with fromUser
		// false; those are only logged.
		if (fromUser) setProgress(progress, seekBar);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		logger.trace("onStartTrackingTouch()", ZONE_X+ZONE_K);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		logger.trace("onStopTrackingTouch()", ZONE_X+ZONE_K);
		
		// Saved only when a drag ends, not on every step.
		persistInt(progress);
	}
	
	public void setProgress(int progress) {
		// Without a bar only the field changes; the summary text is left as it was.
		setProgress(progress, null);
	}
	
	public void setProgress(int progress, SeekBar seekBar) {
		this.progress = clampProgress(progress);
		
		if (seekBar==null) return;
		
		// The summary TextView is searched for two parents above the bar; progress 42 is shown as
		// "42".
		View seekView = (View) seekBar.getParent().getParent();
		View summarView = seekView.findViewById(android.R.id.summary);
		if (summarView!=null && summarView instanceof TextView)
			((TextView)summarView).setText(""+this.progress);
	}

}
