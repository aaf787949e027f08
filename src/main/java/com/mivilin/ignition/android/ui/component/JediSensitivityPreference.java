/*
 * Adds a settings-screen preference with a seek bar that holds a value from 0 to MAXIMUM, read
 * from and written to RemoteController's jedi sensitivity. Binding makes this object the seek
 * bar's change listener and loads the current value. User drags and left/right D-pad steps both go
 * through setProgress, which clamps the value, stores it in RemoteController and writes it into
 * the row's summary text. The value is persisted as an int only when a touch drag ends.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.flow.RemoteController;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

public class JediSensitivityPreference extends Preference implements OnSeekBarChangeListener {
    /**
     * Upper bound of the seek bar and of every value stored through setProgress; the lower bound
     * is 0.
     */
    public static final int MAXIMUM = 6;

    private static FileLogger.TagLogger logger = FileLogger.createTagLogger("JediSensitivityPreference");
    /**
     * Set on each bind and null until the first one, which onKeyDown and setProgress both allow
     * for.
     */
    private SeekBar seekBar;

    public JediSensitivityPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.pref_volume);
    }

    /**
     * Pins a value into 0..MAXIMUM, e.g. 7 becomes 6 and -1 becomes 0, so a D-pad step past either
     * end leaves the value where it was.
     */
    private int clampProgress(int progress) {
        if (progress > MAXIMUM) {
            progress = MAXIMUM;
        } else if (progress < 0) {
            progress = 0;
        }
        return progress;
    }

    public String genSummary() {
        return "";
    }

    /**
     * The current value lives in RemoteController, not in this object, so the bar and key handling
     * read it back from there each time.
     */
    public int getProgress() {
        return RemoteController.getJediSensitivity();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        seekBar = (SeekBar) view.itemView.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setMax(MAXIMUM);
        seekBar.setProgress(getProgress());
        // Swallowing every key here means the seek bar never moves by its own key handling; key
        // changes to the value come only through onKeyDown.
        seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // consume every key event on the seek bar
                return true;
            }
        });
    }

    /**
     * Steps the value by one for D-pad right or left and returns true; any other key returns
     * false. From 6, right stays at 6 after clamping.
     */
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_LEFT:
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                setProgress(getProgress() + 1, seekBar);
            } else {
                setProgress(getProgress() - 1, seekBar);
            }

            // The bar is resynced from the stored value because setProgress updates only
            // RemoteController and the summary, not the bar.
            if (seekBar != null) {
                seekBar.setProgress(getProgress());
            }

            return true;
        }

        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        logger.trace("onProgressChanged() - progress:" + progress + " fromUser:" + fromUser,
                FileLogger.ZONE_W + FileLogger.ZONE_S);

        // Only user changes are stored; the bar's own setProgress calls in bind and onKeyDown also
        // reach this callback, with fromUser false.
        if (fromUser) {
            setProgress(progress, seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar arg0) {
        logger.trace("onStartTrackingTouch()", FileLogger.ZONE_X + FileLogger.ZONE_K);
    }

    @Override
    public void onStopTrackingTouch(SeekBar arg0) {
        logger.trace("onStopTrackingTouch()", FileLogger.ZONE_X + FileLogger.ZONE_K);

        // Persisting at the end of a drag writes the final value once instead of on every
        // intermediate step.
        persistInt(getProgress());
    }

    public void setProgress(int progress, SeekBar seekBar) {
        progress = clampProgress(progress);

        RemoteController.setJediSensitivity(progress);

        if (seekBar != null) {
            // Climbs two levels from the seek bar to the preference row that holds the standard
            // summary view, which then shows the clamped number, e.g. "4".
            View parent = (View) seekBar.getParent().getParent();
            View summary = parent.findViewById(android.R.id.summary);

            if (summary != null) {
                if (summary instanceof TextView) {
                    ((TextView) summary).setText(progress + "");
                }
            }
        }
    }
}
