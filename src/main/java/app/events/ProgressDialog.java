/*
 * A translucent progress dialog that shows an animated spinner and, through setProgress, a
 * horizontal bar whose width tracks a value from 0 to 100. The constructor can delay or suppress
 * showing the content box. A private hidden flag, set by show and hide, overrides isShowing, so
 * the delayed reveal sees "not showing" once hide has been called. Message, progress, mode and
 * cancel settings are saved to and restored from the instance state bundle.
 */
package app.events;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

public class ProgressDialog extends Dialog {

	private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("IGNAProgressDialog");

	public static int defaultTheme = R.style.Theme_TranslucentToastForProgressBar;
	/**
	 * A non-zero value makes the constructor use the animated image spinner and hide the
	 * ProgressBar widget.
	 */
	public static int animateProgress = 1;

	private String message;
	/**
	 * While true, onSaveInstanceState skips the progress value and onRestoreInstanceState skips
	 * setProgress.
	 */
	private boolean indeterminate = true;
	private boolean cancelable;
	private int progressValue;
	private boolean hidden;
	private int cancelFlags;

	private String titleText;


	public void setMessage(String msg) {
		TextView labelView;
		message = msg;
		labelView = (TextView) findViewById(R.id.progressBarText);
		if (labelView != null) {
			// A null or empty message hides the label so it takes no space.
			labelView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
			if (!TextUtils.isEmpty(msg)) {
				labelView.setText(message);
			}
		}
	}


	/**
	 * The cancel state is also kept in fields so it can be saved in the bundle; the flags are only
	 * stored and round-tripped.
	 */
	void setCancelable2(boolean c, int flags) {
		cancelFlags = flags;
		cancelable = c;
		setCancelable(c);
	}


	public ProgressDialog(Context context, int theme, boolean cancelable, long delay, String title) {
		super(context, theme);
		this.setContentView(R.layout.dlg_progress_indeterminate);
		ProgressBar spinner = (ProgressBar) findViewById(R.id.progressBar);
		final ImageView spinner2 = (ImageView) findViewById(R.id.progressBarImageView);

		if (animateProgress != 0 && spinner2 != null) {
			if (spinner != null) {
				spinner.setVisibility(View.GONE);
			}
			// Starting the drawable is posted so it runs after the view is attached; the drawable
			// must be Animatable or the cast fails.
			spinner2.post(new Runnable() {
				@Override public void run() {
					((Animatable) spinner2.getDrawable()).start();
				}
			});
		} else if (spinner2 != null) {
			spinner2.setVisibility(View.GONE);
		}

		LinearLayout linearLayout;

		linearLayout = (LinearLayout) findViewById(R.id.progressBarLayout);
		if (linearLayout != null) {
			// Consuming clicks on the layout keeps touches from reaching what lies behind the
			// dialog.
			linearLayout.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// ignore to make progress dialog "touch-proof"
				}
			});

			final LinearLayout layout = (LinearLayout) linearLayout;
			View backgroundBoxView = layout.findViewById(R.id.progressBarBackgroundBox);

			// Show after delay only if delay is > 0
			if (delay > 0) {
				// Long.MAX_VALUE means the box is never revealed: it stays in the layout but fully
				// transparent.
				if (delay < Long.MAX_VALUE) {
					// hide it as a transitional state until the handler evaluates
					layout.setVisibility(View.INVISIBLE);
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override 
						public void run() {
							// isShowing is false after hide or before show, so a dialog hidden
							// before the delay ends stays invisible.
							if (isShowing()) {
								// Unhide only if still showing
								layout.setVisibility(View.VISIBLE);    
								// A 150 ms fade from transparent to opaque.
								AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
								anim.setDuration(150);
								layout.startAnimation(anim);
							}
						}
					}, delay);
				} else {
					// never show the box
					layout.setAlpha(0);
				}
			} else {
				//Unhide immediately
				if (backgroundBoxView != null) {
					backgroundBoxView.setVisibility(View.VISIBLE);
				}
			}
		}
		// A fully transparent window background leaves only the layout's own box visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

		titleText = title;
		// reset leaves hidden true until show is called and clears the message and cancel state.
		reset();
	}

	private final void reset() {
		hidden = true;
		progressValue = 0;
		setMessage(null);
		setCancelable2(false, 0);
	}

	public void setProgress(int value) {
		float dip;
		int totalBarWidth,barWidth;
		progressValue = value;

		ImageView bar;
		bar = (ImageView) findViewById(R.id.progressBarValue);
		dip = getContext().getResources().getDisplayMetrics().density;
		// The full track is 228 dp in pixels; with density 2.0 that is 456 px, so a value of 50
		// gives 456 * 50 / 100 = 228 px.
		totalBarWidth = (int)(dip * 228f);
		if (bar != null) {
			// Multiplying before dividing keeps integer precision; values above 100 make the bar
			// wider than the track.
			barWidth = progressValue * totalBarWidth / 100;
			ViewGroup.LayoutParams lp = bar.getLayoutParams();
			if (barWidth!= lp.width) {
				ImageView right;

				right = (ImageView) findViewById(R.id.progressBarRightEnd);
				// Leaving full width switches the right end cap to its off image; reaching exactly
				// 100 switches it back on below.
				if (right != null && lp.width==totalBarWidth) {   
					right.setImageResource(R.drawable.progress_right_off);
				}

				lp.width = barWidth;
				bar.setLayoutParams(lp);
				if (right != null && progressValue == 100) {
					right.setImageResource(R.drawable.progress_right);
				}
			}
		}

	}

	@Override public void dismiss() {
		super.dismiss();
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {

		int keyCode = event.getKeyCode();
		// The search key is consumed so it has no effect while the dialog is up.
		if (keyCode == KeyEvent.KEYCODE_SEARCH){
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override public void hide() {
		hidden = true;
		super.hide();
	}


	@Override public boolean isShowing() {
		if (hidden) {
			return false;
		} else {
			return super.isShowing();
		}
	}

	@Override public void onRestoreInstanceState(Bundle savedInstanceState) {
		LOG.trace("onRestoreInstanceState()", FileLogger.ZONE_W);
		super.onRestoreInstanceState(savedInstanceState);
		// These keys must match the ones written in onSaveInstanceState.
		indeterminate = savedInstanceState.getBoolean("aac");
		setMessage(savedInstanceState.getString("aaa"));
		if (!indeterminate) setProgress(savedInstanceState.getInt("aab"));
		setCancelable2(savedInstanceState.getBoolean("aad"), savedInstanceState.getInt("aae"));
	}



	@Override public Bundle onSaveInstanceState() {
		LOG.trace("onSaveInstanceState()", FileLogger.ZONE_W);
		Bundle bndl = super.onSaveInstanceState();
		bndl.putBoolean("aac", indeterminate);
		bndl.putString("aaa", message);
		// The progress value is stored only in determinate mode, which the restore side mirrors.
		if (!indeterminate) bndl.putInt("aab", progressValue);
		bndl.putBoolean("aad", cancelable);
		bndl.putInt("aae", cancelFlags);
		return bndl;
	}


	@Override public void show() {
		hidden = false;
		super.show();
	}
}
