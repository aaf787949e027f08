/*
 * Builds a settings screen by looking up layout, view and string resources by name at runtime, so
 * each element is wired only when its resource exists in the package. The version label shows the
 * app's version name and counts taps; the fourth tap, when debug logging is off, turns logging on,
 * reveals the send-logs entry and shows an info dialog. The help, contact and privacy labels open
 * URLs in a viewing activity, the first two taken from controller preferences. Releasing Back
 * while the controller's activity is a MainActivityProxy returns the main screen to page 0.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bga.FeedbackUtil;
import app.controller.MainController;

import com.mivilin.ignition.android.ui.screen.MainActivityImpl;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.MainActivityProxy;
import com.mivilin.ignitionpro.android.R;

public class QsrSettingsFragment extends CustomFragment implements View.OnKeyListener
{
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("FragmentQsrSettings");

    private String parentFragmentTag;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null)
        {
            parentFragmentTag = b.getString("parentFragmentTag");
        }
    }
    
    
    /**
     * Create the view for the current Settings screen insertion.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = null;

        MainController controller = MainController.getInstance();
        // getIdentifier returns 0 when no layout of that name exists, and then nothing is
        // inflated.
        int viewId = getResources().getIdentifier("fragment_settings", "layout", container.getContext().getPackageName());
        if(viewId != 0) {
            result = inflater.inflate(viewId, container, false);
        }
        result.setOnKeyListener(this);
        
        int tvId = 0;
        // The try wraps the version lookup and the tap listener. Any exception, such as the
        // package lookup failing, is swallowed so the remaining labels are still wired, but the
        // version label then gets no tap listener.
        try {

            Context context = container.getContext();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;

            tvId = getResources().getIdentifier("versionTextView", "id", container.getContext().getPackageName());
            if(tvId != 0){
                TextView tv = (TextView)result.findViewById(tvId);
                int stringId = getResources().getIdentifier("settings_version", "string", container.getContext().getPackageName());
                if(stringId != 0){
                    // The version name is appended directly to the resource string, with no
                    // separator added.
                    tv.setText(context.getString(stringId) + version);
                }

                tv.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // tapCount is a field, so taps add up for the life of this instance. Only
                        // the exact fourth tap can trigger, so this happens at most once per
                        // instance.
                        tapCount++;

                        // The tap does nothing if debug logging is already on, for example when it
                        // was enabled elsewhere.
                        if (tapCount == 4 && !FileLogger.isDebugEnabled())
                        {
                            // turn on debug logging
                            FileLogger.setDebugLogging(true);
                            
                            // show the "Send Logs" button
                            if (sendLogsView != null) 
                            {
                                // sendLogsView is assigned further down in onCreateView, before
                                // any click can arrive. It stays null only when the send-logs view
                                // id does not exist.
                                sendLogsView.setVisibility(View.VISIBLE);
                            }
                            
                            // inform the user
                            int titleID = getResources().getIdentifier("settings_debugdialog_title", "string", requireContext().getPackageName());
                            int textID = getResources().getIdentifier("settings_debugdialog_text", "string", requireContext().getPackageName());
                            // The info dialog is shown only when both the title and text strings
                            // exist. Debug logging is enabled either way.
                            if(textID != 0 && titleID != 0){
                                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.LMIAlertDialogTheme);
                                // The negative button's label is controller raw message 21.
                                // Pressing it just dismisses the dialog.
                                builder.setTitle(getResources().getString(titleID)).setMessage(getResources().getString(textID)).setCancelable(true).setNegativeButton(MainController.getInstance().getRawMessage(21), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        }
                    }
                });
            }
        }
        catch (Exception e) { }
        
        tvId = getResources().getIdentifier("helpTextView", "id", container.getContext().getPackageName());
        if(tvId != 0) {
            TextView tv = (TextView)result.findViewById(tvId);
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The "QsrHelpURL" preference is cast to String and parsed as the target of an
                    // ACTION_VIEW intent.
                    Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) MainController.getInstance().getPreference("QsrHelpURL")));
                    startActivity(helpIntent);
                }
            });
        }
        
        tvId = getResources().getIdentifier("contactTextView", "id", container.getContext().getPackageName());
        if(tvId != 0) {
            TextView tv = (TextView)result.findViewById(tvId);
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same as help, but using the "QsrContacURL" preference key exactly as
                    // spelled.
                    Intent supportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) MainController.getInstance().getPreference("QsrContacURL")));
                    startActivity(supportIntent);
                }
            });
        }
        
        tvId = getResources().getIdentifier("privacyTextView", "id", container.getContext().getPackageName());
        if(tvId != 0) {
            TextView tv = (TextView)result.findViewById(tvId);
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The privacy label opens a fixed address rather than a preference value.
                    Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy.pdf"));
                    startActivity(privacyIntent);
                }
            });
        }
        
        
        tvId = getResources().getIdentifier("sendLogsTextView", "id", container.getContext().getPackageName());
        if(tvId != 0) {
            sendLogsView = (TextView) result.findViewById(tvId);
            sendLogsView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FeedbackUtil.sendFeedback();
                }
            });
            // Visibility follows the current debug state, so a view recreated after the fourth tap
            // enabled logging shows the entry at once.
            sendLogsView.setVisibility(FileLogger.isDebugEnabled() ? View.VISIBLE : View.GONE);
        }
        
        return result;
    }
    
    private int tapCount = 0;
    private TextView sendLogsView = null;
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Down events are ignored, so Back acts only on key release.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            return false;
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK)
            && MainController.getInstance().getAppCompatActivity() instanceof MainActivityProxy)
        {
            // The hosting activity's screen is cast to MainActivityImpl and switched to page 0
            // with animation. Returning true consumes the Back key.
            MainActivityImpl mainActivity = (MainActivityImpl) ((MainActivityProxy) getActivity()).getScreen();
            mainActivity.showPageAnimated(0, true);
            return true;
        }
        return false;
    }
}
