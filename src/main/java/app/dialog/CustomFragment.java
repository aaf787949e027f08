/*
 * Base fragment that pushes the controller's menu actions into every options menu it builds and
 * hides the soft keyboard whenever passcode text is checked.
 */
package app.dialog;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;

import app.controller.MainController;
import com.mivilin.ignition.android.util.FileLogger;

public class CustomFragment extends TrackedFragment {
    private static FileLogger.TagLogger LOG;
    
    static {
        CustomFragment.LOG =  FileLogger.createTagLogger("CustomFragmentForPager");
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Runs after the superclass has handled the menu, so updateMenuActions sees the menu as
        // the superclass left it.
        MainController.updateMenuActions(menu);
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    /**
     * Always accepts the text. The keyboard is hidden only while getActivity() returns an activity.
     */
    @Override
    public boolean isValidPasscode(final String text) {
        // The superclass's return value is discarded; only its side effects count here.
        super.isValidPasscode(text);
        final Activity activity = this.getActivity();
        if (activity != null) {
            MainController.getInstance().hideKeyboard(activity, activity.getCurrentFocus());
        }
        return true;
    }
}
