package input;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.controller.MainController;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * This class is responsible for keyboard management. There is a distinction between 'hardware'
 * keyboard (physically attached to the device) and 'soft' keyboard (Android OS virtual keyboard). 
 */
public abstract class AbstractKeyboardManager
{
    /**
     * hardwareKeyMode and hardKeyboardAttached are static and shared by every manager. The soft
     * keyboard flags belong to each instance.
     */
    protected static FileLogger.TagLogger log = FileLogger.createTagLogger("AbstractKeyboardManager");
    /**
     *  Hardware keyboard mode
     */
    private static boolean hardwareKeyMode = false;

    private boolean softKeyboardHiddenByUser = false;
	private boolean softKeyboardDismissed = false;
	/**
	 * hardKeyboardClosed and hardKeyboardOpened are true only after the updateHardKeyboardState
	 * call in which attachment changed. Every update resets both.
	 */
	protected boolean hardKeyboardClosed = false;
	
	/** This flag is set while a hardware keyboard is attached. */
	private static boolean hardKeyboardAttached = false;
	protected boolean hardKeyboardOpened = false;	

	
	protected AbstractKeyboardManager() {
		// initialize runs before the subclass constructor body and field initializers. A subclass
		// field it sets can be overwritten by that field's initializer.
		initialize();
	}
	
	/**
	 * @return the state of the hardware key mode
	 */	
	private static final boolean isHardwareKeyMode(){
		return hardwareKeyMode;
	}
	

	
	/**
	 * States if a hardware keyboard is attached to the phone
	 * @return This reflects the state of the keyboard. Remains the same until keyboard closed. 
	 */
	public static final boolean isHardKeyboardAttached(){
		return hardKeyboardAttached;
	}		

	
	
	/**
	 * @return <code>false</code>, if the virtual keyboard is disabled because the hardware key mode is active.
	 */
	public static final boolean isSoftKeyboardAllowed(){
		// Soft keyboard is refused only in hardware key mode, which needs ChromeOS and an attached
		// keyboard.
		return !isHardwareKeyMode(); 
	}

    /**
     * @return true if the target device supports connected HW keyboards
     */
    public static boolean isKeyboardSupported() {
       // Always false here.
       return false;
    }

    /**
	 * Hides the soft keyboard
	 * @param v Reference to the editor view.
	 */
	public void hideSoftKeyboard(View v){
        if (v != null){
        	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(v.getWindowToken(),0,null);
        	// Hiding from code also clears the hidden-by-user and dismissed flags.
        	setSoftKeyboardHiddenByUser(false);
        	setSoftKeyboardDismissed(false);
        }
        else log.warning( "null param in hideSoftKeyboard", FileLogger.ZONE_X );
	}	
	
	
	
	/**
	 * Called only once at the beginning
	 * */
	protected abstract  void initialize();

	
	
	/**
	 * Returns whether the soft keyboard was hidden by the user and clears that state.
	 * @return <code>true</code> if the soft keyboard was hidden by the user
	 */
	public final boolean consumeSoftKeyboardHidden() {
		log.trace("softKeyboardHiddenByUser",FileLogger.ZONE_X);
		// Read-and-clear: returns true once for each user hide, then false until the flag is set
		// again.
		boolean result = softKeyboardHiddenByUser;
		if (softKeyboardHiddenByUser) {
			setSoftKeyboardHiddenByUser(false);
			setSoftKeyboardDismissed(false);
		}
		return result;
	}

	
	
	public void onConfigurationChange(Activity activity, Configuration configuration, View view) {
		// A null is only logged; execution goes on, and updateHardKeyboardState needs a non-null
		// configuration.
		if (configuration == null || view == null) {
			log.warning("onConfigurationChange: null parameter", FileLogger.ZONE_X);
		}
		// State is updated before onConfigurationApplied, so the subclass sees this change's
		// opened or closed flags.
		updateHardKeyboardState(configuration);
		onConfigurationApplied(activity, configuration, view);
	}

	
	protected abstract void onConfigurationApplied(Activity activity, Configuration configuration, View view);


	/**
	 * Updates the keyboard state on resume.
	 */
	public final void onResume3(View view, Activity activity){
		log.trace("onResume()", FileLogger.ZONE_X);
		// pre-condition: view shall not be null
		if ( activity != null && view != null) {

			Configuration conf = activity.getResources().getConfiguration();
			updateHardKeyboardState(conf);
			onResumeLayout(activity, conf, view);
		}
		else { // something is wrong tell it to the log
			log.warning("onResume: null parameter" , FileLogger.ZONE_X);
		}
	}



	protected abstract void onResumeLayout(Activity activity, Configuration configuration, View view);

	
	
	/**
	 * Binds the editor view used to detect if a soft keyboard is hidden by user
	 * or simply not shown up.
	 * @param v The reference to the editor view
	 */
	public abstract void bindView(Activity activity, View v);
		

	/**
	 * Thread safe method to set <code>softKeyboardDismissed</code> property True or False
	 * @param softKeyboardDismissed the softKeyboardDismissed to set
	 */
	protected synchronized void setSoftKeyboardDismissed(boolean softKeyboardDismissed) {
		this.softKeyboardDismissed = softKeyboardDismissed;
	}

	

	/**
	 * Thread safe method to set <code>softKeyboardHiddenByUser</code> property
	 * @param softKeyboardHiddenByUser the softKeyboardHiddenByUser to set
	 */
	protected synchronized void setSoftKeyboardHiddenByUser(boolean softKeyboardHiddenByUser) {
		this.softKeyboardHiddenByUser = softKeyboardHiddenByUser;
	}

	

	/**
	 * Thread safe method to get <code>softKeyboardHiddenByUser</code> property
	 * @return the softKeyboardHiddenByUser
	 */
	public synchronized boolean isSoftKeyboardHiddenByUser() {
		return softKeyboardHiddenByUser;
	}


	/**
	 * Update keyboard state local and global variables based to current configuration
	 */
	public void updateHardKeyboardState(Configuration configuration) {
		hardKeyboardClosed = false;
		hardKeyboardOpened = false;

		// Attached means exposed and QWERTY. For example, an exposed 12-key keypad counts as not
		// attached.
		if(configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO &&
											configuration.keyboard ==  Configuration.KEYBOARD_QWERTY) {
			// keyboard present and exposed: we're good for hardware input
			if(hardKeyboardAttached == false) {
				// Set only on a transition. A repeated configuration with the same state leaves
				// both one-shot flags false.
				hardKeyboardAttached = true;
				hardKeyboardOpened = true;
			}

		} else { // keboard's closed or not present.
			if(hardKeyboardAttached) {
				hardKeyboardAttached = false;
				hardKeyboardClosed = true;
			}
		}
		if (hardKeyboardClosed)
			log.debug("hardkeyboard has been closed", FileLogger.ZONE_X);
		if (hardKeyboardOpened)
			log.debug("hardkeyboard has been opened", FileLogger.ZONE_X);


		// Set hardware mode variable we use elsewhere
		hardwareKeyMode = MainController.getInstance().isChromeOs() && AbstractKeyboardManager.isHardKeyboardAttached();
	}
}
