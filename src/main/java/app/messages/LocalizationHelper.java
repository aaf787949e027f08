/*
 * Resolves the app language and returns message strings by numeric id from the bundled messages
 * resource. The default MessageProvider, built for the resolved language, serves getMessage and
 * lookupMessage. getMessageForLanguage keeps a second, cached provider for the last language it
 * was asked for, reusing the default when the names match. A failed lookup yields an empty string,
 * and results pass through MainController's brand replacement except for lookupMessage with
 * emptyOK false.
 */
package app.messages;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.TextView;

import app.controller.MainController;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.R;

/**
 * Helper for getting localized messages.
 */
public class LocalizationHelper
{
    private static final FileLogger.TagLogger log = FileLogger.createTagLogger("LocalizationHelper");
    private final Context context;
    private String language;
    private MessageProvider defaultProvider;
    private MessageProvider currentProvider;

    public LocalizationHelper(Context ctx)
    {
        // The application context, not an activity, is kept, so the helper can outlive the
        // activity that created it.
        this.context = ctx.getApplicationContext();
        this.language = resolveLanguage(this.context);
        this.defaultProvider = new MessageProvider(this.language,
                                                   "",
                                                   "",
                                                   this.context.getResources(),
                                                   R.raw.messages);
    }

    /**
     * Returns the AppLanguage preference unless it is null, empty or "Automatic"; in those cases
     * it returns the system locale's language code, for example "de". MainController must already
     * exist.
     */
    public static String resolveLanguage(Context context)
    {
        String newLanguage = (String) MainController.getInstance().getPreference("AppLanguage");

        if (newLanguage == null || newLanguage.equals("") || "Automatic".equals(newLanguage))
        {
            // If not set, then fallback to system default.
            Configuration config = context.getResources().getConfiguration();
            newLanguage = config.locale.getLanguage();
        }
        
        return newLanguage;
    }

    /**
     * Get current language setting (not the messages for that language).
     */
    public String getLanguage()
    {
        return this.language;
    }

    /**
     * Get the names of all string tables in the messages resource.
     */
    public String[] getNames()
    {
        // Names come from the default provider's header, in the order its tables are stored.
        return this.defaultProvider.getStrings();
    }

    /**
     * Get localized message.
     */
    public String getMessage(int msgId)
    {
        return lookupMessage(msgId, true);
    }
    
    /**
     * Get localized message.
     */
    public String getMessageForLanguage(int msgId, String lang)
    {
        String msg = "";
        
        // The cached provider is rebuilt only when the language changes, so alternating between
        // two non-default languages re-reads and decompresses the resource on each switch.
        if (this.currentProvider == null || !this.currentProvider.getName().equals(lang))
        {
            // Reusing the default provider avoids parsing the resource again when lang equals the
            // current language.
            if (this.defaultProvider != null && this.defaultProvider.getName().equals(lang))
            {
                this.currentProvider = this.defaultProvider;
            }
            else
            {
                this.currentProvider = new MessageProvider(lang,
                                                           "",
                                                           "",
                                                           this.context.getResources(),
                                                           R.raw.messages);
            }
        }
        
        try
        {
            msg = this.currentProvider.getString(msgId);
        }
        catch (Exception e)
        {
            // Any failure, such as an id outside the table, leaves msg empty.
            log.error("Message(id=" + msgId + ") cannot be resolved, exception: " + e.toString(), FileLogger.ZONE_W);
        }

        return MainController.getInstance().replaceBrandString(msg);
    }
    
    /**
     * Lookup localized message.
     */
    public String lookupMessage(int msgId, boolean emptyOK)
    {
        String msg = "";

        try
        {
            msg = this.defaultProvider.getString(msgId);
        }
        catch (Exception e)
        {
            log.error("Message(id=" + msgId + ") cannot be resolved, exception: " + e.toString(), FileLogger.ZONE_W);
        }

        // emptyOK only selects whether brand replacement is applied; an unresolved id yields "" in
        // both cases.
        return emptyOK ? MainController.getInstance().replaceBrandString(msg) : msg;
    }

    /**
     * Set new language.
     */
    public void setLanguage(String newLanguage)
    {
        // Replaces only the default provider; a provider cached by getMessageForLanguage is kept
        // under its own name.
        this.language = newLanguage;
        this.defaultProvider = new MessageProvider(this.language,
                                                   "",
                                                   "",
                                                   this.context.getResources(),
                                                   R.raw.messages);
    }

    /**
     * Lookup and set the message to the given text view.
     *
     * @param tv view
     * @param textLoc lookup id
     */
    public void setTextMessage(TextView tv, int textLoc)
    {
        String text = getMessage(textLoc);
        
        // An empty message leaves the view's current text in place.
        if (tv != null && text != null && !text.equals(""))
        {
            tv.setText(text);
        }
    }
}
