/*
 * Helpers for user feedback: comparing URLs, checking connectivity, offering and opening the Play
 * Store rating page, sharing text through a chooser, and composing a feedback e-mail with optional
 * log attachments. Several methods reach app state through the MainController singleton, reading
 * localized messages by number and storing rating state as preferences under the Rating_ keys.
 * offerRating and openRatingPage share those keys. offerRating counts events and shows a dialog
 * whose accept button calls openRatingPage, which then marks the rating page as opened.
 * sendFeedbackEmail gathers files with fileExists and zipFiles and builds its subject with
 * buildFeedbackSubject before starting a send or mailto activity.
 */
package app.bga;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import app.controller.BaseController;
import app.controller.MainController;
import app.controller.MainFlows;
import app.crash.CrashActivity;
import app.messages.LocalizationHelper;

import com.mivilin.ignition.android.net.LMITrackHelper;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;
import com.mivilin.ignitionpro.android.CopyToClipboardActivity;
import com.mivilin.ignitionpro.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Feedback related helper functions
 */
public class FeedbackUtil {

    private static final TagLogger log = FileLogger.createTagLogger("NetUtil"); //$NON-NLS-1$

    /**
     * Returns true when both are null, or when both parse as URLs with equal protocol, host and
     * path and the same &-separated query parameters in any order; e.g. h/a?x=1&y=2 and
     * h/a?y=2&x=1 match. Port and fragment take no part in the comparison, and a parse failure
     * yields false.
     */
    public static boolean sameUrlIgnoringQueryOrder(String url1, String url2) {
        if (url1 == null && url2 == null) {
            return true;
        }
        if (url1 == null || url2 == null) {
            return false;
        }
        try {
            URL URL1 = new URL(url1);
            URL URL2 = new URL(url2);
            String base1 = URL1.getProtocol() + "://" + URL1.getHost() + URL1.getPath(); //$NON-NLS-1$
            String base2 = URL2.getProtocol() + "://" + URL2.getHost() + URL2.getPath(); //$NON-NLS-1$
            String query1 = URL1.getQuery();
            String query2 = URL2.getQuery();

            if (base1 != null && base2 != null && base1.equals(base2)) {
                if (query1 != null && query2 != null) {
                    // Splitting on & and sorting both arrays lets the parameters be compared index
                    // by index regardless of order; the length check first rejects lists of
                    // different sizes, so x=1&x=1 and x=1 differ.
                    String[] P1 = query1.split("&"); //$NON-NLS-1$
                    String[] P2 = query2.split("&"); //$NON-NLS-1$
                    if (P1.length != P2.length) {
                        return false;
                    }
                    Arrays.sort(P1);
                    Arrays.sort(P2);
                    boolean params_are_same = true;
                    try {
                        for (int i = 0; params_are_same && i < P1.length; i++) {
                            params_are_same = P1[i].equals(P2[i]);
                        }
                    } catch (Exception e) {
                        return params_are_same;
                    }
                    return params_are_same;
                }
                // Exactly one side has a query, so the URLs differ; when neither has one, the
                // equal bases alone decide.
                if (query1 != null || query2 != null) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        // Reached when protocol, host or path differ.
        return false;
    }

    /**
     * Reports true when the active network's state is CONNECTED or CONNECTING, so a link still
     * being set up counts as available. If there is no active network, or a NullPointerException
     * occurs during the lookup, the state stays UNKNOWN and the result is false; the outcome is
     * logged either way.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo.State ni_state = NetworkInfo.State.UNKNOWN;
        try {
            // The service is fetched through the application context rather than through the
            // passed context itself.
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                ni_state = activeNetwork.getState();
            }
        } catch (NullPointerException npe) {
            log.warningWithThrowable("Network check", npe, FileLogger.INFO); //$NON-NLS-1$
        }
        boolean connected = (ni_state == NetworkInfo.State.CONNECTED || ni_state == NetworkInfo.State.CONNECTING);
        log.info("Network connected: " + connected, FileLogger.INFO); //$NON-NLS-1$
        return connected;
    }

    /**
     * Runs the same check as isNetworkConnected, but on failure it also triggers the app's
     * network-unavailable flow before returning false, so callers only need to stop when the
     * result is false.
     */
    public static boolean ensureNetworkConnected(Context ctx) {
        boolean network_connected = isNetworkConnected(ctx);
        if (!network_connected) {
            MainFlows.Companion.onNetworkUnavailable();
        }
        return network_connected;
    }

    /**
     * A null path returns false without touching the file system; the result is trace-logged.
     */
    private static boolean fileExists(String path) {
        boolean exists = (path != null && new File(path).exists());
        log.traceShort(path + " exists: " + exists, FileLogger.defaultZones); //$NON-NLS-1$
        return exists;
    }

    /**
     * Builds an explicit send intent aimed at the app's own CopyToClipboardActivity, carrying the
     * message as plain text. Wrapping it in a LabeledIntent gives it its own label and copy icon
     * when shareText places it among a chooser's initial intents.
     */
    private static LabeledIntent createCopyToClipboardIntent(String message) {
        Intent copy_to_clipboard_intent = new Intent(Intent.ACTION_SEND);
        copy_to_clipboard_intent.setClassName("com.mivilin.ignitionpro.android", CopyToClipboardActivity.class.getName()); //$NON-NLS-1$
        copy_to_clipboard_intent.setPackage("com.mivilin.ignitionpro.android"); //$NON-NLS-1$
        copy_to_clipboard_intent.setType("text/plain"); //$NON-NLS-1$
        copy_to_clipboard_intent.putExtra(Intent.EXTRA_SUBJECT, MainController.getInstance().getLocalizationHandler().getMessage(217));
        copy_to_clipboard_intent.putExtra(Intent.EXTRA_TEXT, message);
        LabeledIntent copy_to_clipboard_labeled_intent = new LabeledIntent(copy_to_clipboard_intent, "com.mivilin.ignitionpro.android", MainController.getInstance().getLocalizationHandler().getMessage(150), R.drawable.ic_menu_copy_holo_light); //$NON-NLS-1$
        return copy_to_clipboard_labeled_intent;
    }

    /**
     * Starts from the product-adjusted feedback title and appends version, Android release, model
     * and build ID, density name, dpi, display size, keyboard presence, default input method,
     * locale language and localization language, separated by semicolons. Any exception while
     * collecting these values is logged, and the bare title is returned.
     */
    private static String buildFeedbackSubject() {
        String text = MainController.getInstance().replaceProductString("MiviLin Android Feedback"); //$NON-NLS-1$
        try {
            String version = MainController.getInstance().getVersion();
            String androidVersion = Build.VERSION.RELEASE;
            String model = Build.MODEL;
            String build = Build.ID;
            String density = MainController.getInstance().getDpiName();
            String dpi = MainController.getInstance().getDpi() + ""; //$NON-NLS-1$
            @SuppressWarnings("deprecation") int displayWidth = MainController.getInstance().getDisplay().getWidth();
            @SuppressWarnings("deprecation") int displayHeight = MainController.getInstance().getDisplay().getHeight();
            // When rotated, width and height are swapped with three XORs so the size is reported
            // in the other orientation; e.g. w=5, h=3 gives w=6, then h=6^3=5, then w=6^5=3.
            if (MainController.getInstance().isRotated()) {
                displayWidth = displayWidth ^ displayHeight;
                displayHeight = displayWidth ^ displayHeight;
                displayWidth = displayWidth ^ displayHeight;
            }
            String displaySize = displayWidth + "x" + displayHeight; //$NON-NLS-1$

            String keyboard = (MainController.getInstance().hasHardKeyboard() ? "kbd" : "no kbd"); //$NON-NLS-1$ //$NON-NLS-2$
            String defaultInputMethod = MainController.getInstance().getDefaultInputMethod();

            String lang = MainController.getInstance().getLocale().getLanguage();

            // Using terms to compare language settings
            String englishLang = "en";
            // The same message number is looked up in English and in the current localization. If
            // both exist and differ, the localization handler's language replaces en in the
            // subject; if either lookup is null, en is kept.
            String englishLangValue = MainController.getInstance().getLocalizationHandler().getMessageForLanguage(44, englishLang);
            String currentLangValue = MainController.getInstance().getLocalizationHandler().getMessage(44);

            if (englishLangValue != null && currentLangValue != null && !englishLangValue.equals(currentLangValue)) {
                englishLang = MainController.getInstance().getLocalizationHandler().getLanguage();
            }

            text = String.format(
                    "%1$s (%2$s; Android %3$s; %4$s (%5$s); %6$s; %7$s; %8$s; %9$s; %10$s; %11$s; %12$s)", //$NON-NLS-1$
                    new Object[]{text, version, androidVersion, model, build, density, dpi, displaySize, keyboard, defaultInputMethod, lang, englishLang});
        } catch (Exception e) {
            log.errorWithThrowable("Error generating feedback subject", e, FileLogger.WARNING); //$NON-NLS-1$
            // do nothing, just return the default text
        }
        return text;
    }

    // Counts rating events and offers the "rate in Google Play" dialog when due.
    public static void offerRating(final FragmentActivity activity) {
        log.debug("Rating event happened. (Rating)", FileLogger.ZONE_T); //$NON-NLS-1$

        final MainController controller = MainController.getInstance();
        // The casts assume that the stored preference types match the defaults: Boolean here,
        // Integer for the version marker, and Long for the event count and base time.
        Boolean neverAskAgainChoss = (Boolean) controller.getPreferenceOr("Rating_NeverOfferAgain", false); //$NON-NLS-1$
        long rateEventCount = 0;
        if (!neverAskAgainChoss) // If user hasn't choosen "Never ask again"
        {
            int appVersion = (Integer) controller.getPreferenceOr("Rating_AppVersion", 0); //$NON-NLS-1$
            // The stored marker is compared with the fixed value 1977, which openRatingPage also
            // writes. A mismatch writes the marker and resets the base time and the opened flag.
            // The count then starts from 0 rather than from the stored value, so it becomes 1
            // after this event.
            if (appVersion != 1977) // If the app has been updated (or this is a new installation)
            {
                log.debug("This is a brand new install or updated version. Resetting counters. (Rating)", FileLogger.ZONE_T); //$NON-NLS-1$
                // Reset counters
                controller.setPreference("Rating_AppVersion", 1977); //$NON-NLS-1$
                controller.setPreference("Rating_BaseTime", System.currentTimeMillis()); //$NON-NLS-1$
                controller.setPreference("Rating_AlreadyOpened", false); //$NON-NLS-1$
            } else {
                rateEventCount = (Long) controller.getPreferenceOr("Rating_EventCount", 0L); //$NON-NLS-1$
            }

            Boolean alreadyOpenedRatingFromThisVersion = (Boolean) controller.getPreferenceOr("Rating_AlreadyOpened", false); //$NON-NLS-1$
            if (!alreadyOpenedRatingFromThisVersion) // If user hasn't opened rating page from this version yet
            {
                rateEventCount++;
                controller.setPreference("Rating_EventCount", rateEventCount); //$NON-NLS-1$
                // Worked example: on the third recorded event the count is 3. The dialog appears
                // only if the base time is more than a week old, and showing it moves the base
                // time to now. Later events therefore need another full week before the next
                // offer, while the count stays above the threshold.
                if (rateEventCount >= 3) // If at least three rating events have been recorded
                {
                    long rateMinTimeStamp = (Long) controller.getPreferenceOr("Rating_BaseTime", 0L); //$NON-NLS-1$
                    long daysAgo = System.currentTimeMillis() - 604800000L; // 1 week is the minimal interval between two rating page request
                    if (rateMinTimeStamp < daysAgo) // If this minimal interval has been elapsed since the last rating
                    // request has been shown
                    {
                        controller.setPreference("Rating_BaseTime", System.currentTimeMillis()); //$NON-NLS-1$

                        log.debug("Yeah! Opening rating offer dialog. (Rating)", FileLogger.ZONE_T); //$NON-NLS-1$

                        // Records in the usage summary that the offer was shown.
                        LMITrackHelper.getSingleClientUseSummaryProperties(false).putBoolean(LMITrackHelper.PROP_CSUS_RATING_OFFERED, true);

                        // Show "rate us" dialog
                        LocalizationHelper localizationHandler = MainController.getInstance().getLocalizationHandler();
                        // The dialog is built on the controller's context, not on the passed
                        // activity; the activity is used only by the accept button.
                        Context context = controller.getContext();
                        new AlertDialog.Builder(context, R.style.LMIAlertDialogTheme)//
                                .setTitle(localizationHandler.getMessage(450)) //
                                .setMessage(localizationHandler.getMessage(443))//
                                .setCancelable(true) //
                                .setPositiveButton(localizationHandler.getMessage(202), new DialogInterface.OnClickListener() //
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Setting the opened flag before opening the page stops
                                        // further offers for this version.
                                        controller.setPreference("Rating_AlreadyOpened", true); //$NON-NLS-1$
                                        log.debug("User accepted the offer. (Rating)", FileLogger.ZONE_T); //$NON-NLS-1$
                                        openRatingPage(activity);
                                    }
                                }).setNeutralButton(localizationHandler.getMessage(148), new DialogInterface.OnClickListener() //
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing, just log
                                log.debug("User selected \"Later\". (Rating)", FileLogger.ZONE_T); //$NON-NLS-1$
                            }
                        }).setNegativeButton(localizationHandler.getMessage(196), new DialogInterface.OnClickListener() //
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                log.debug("User selected \"Never ask again\". (Rating)", FileLogger.ZONE_T); //$NON-NLS-1$
                                // Later calls stop at the first check in offerRating, which reads
                                // this key.
                                controller.setPreference("Rating_NeverOfferAgain", true);
                            }
                        }).show();
                    } else {
                        log.debug("Rating event recorded and the event count reached the required level but the minimum time interval has not elapsed yet. (Rating)", FileLogger.ZONE_T); //$NON-NLS-1$
                    }
                } else {
                    log.debug("Rating event recorded but user hasn't reached the required event count yet. (Rating)", FileLogger.ZONE_T); //$NON-NLS-1$
                }
            } else {
                log.debug("User has already opened rating page from this version. Rating event skipped. (Rating)", FileLogger.ZONE_T); //$NON-NLS-1$
            }
        } else {
            log.debug("But user has already choosen \"Never ask again\". Rating event skipped. (Rating)", FileLogger.ZONE_T); //$NON-NLS-1$
        }
    }

    // Called for a result code the main screen doesn't know. Feedback and rating start their
    // activities without asking for a result, so no feedback action is ever left pending here.
    public static boolean handlePendingFeedback(FragmentActivity activity) {
        return false;
    }

    /**
     * Opens the Play Store app at the package's details page. If no activity handles the market
     * URI, the web store page is opened in a browser instead, and in that case the rating
     * preferences are left unchanged.
     */
    public static void openRatingPage(FragmentActivity activity) {
        log.debug("Opening rating page on Google Play Store. (Rating)", FileLogger.ZONE_T); //$NON-NLS-1$

        LMITrackHelper.getSingleClientUseSummaryProperties(false).putBoolean(LMITrackHelper.PROP_CSUS_RATING_OPENED, true);

        String packageName = activity.getApplicationContext().getPackageName();
        if (packageName.endsWith(".debug")) //$NON-NLS-1$
        {
            // Removes the 6-character .debug suffix so a debug build points to the release
            // listing; e.g. x.y.debug becomes x.y.
            packageName = packageName.substring(0, packageName.length() - 6);
        }
        Uri marketUri = Uri.parse("market://details?id=" + packageName); //$NON-NLS-1$
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        // NO_HISTORY keeps the store activity out of the back stack once the user leaves it, and
        // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            activity.startActivity(intent);

            final BaseController controller = MainController.getInstance();
            // Mark the flag for rated
            controller.setPreference("Rating_AppVersion", 1977); //$NON-NLS-1$
            controller.setPreference("Rating_BaseTime", System.currentTimeMillis()); //$NON-NLS-1$
            controller.setPreference("Rating_AlreadyOpened", true); //$NON-NLS-1$
        } catch (ActivityNotFoundException e) {
            Uri browserUri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName); //$NON-NLS-1$
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, browserUri);
            activity.startActivity(browserIntent);
        }
    }

    /**
     * Offers text for sharing through a chooser built from every text/plain send target, except
     * those whose class names contain the listed substrings. Each remaining target gets an
     * explicit intent, with the text wrapped between two localized lines. Nothing is shown when no
     * activity accepts text/plain.
     */
    public static void shareText(String textToShare) {
        List<Intent> intentList = new ArrayList<Intent>();
        Intent baseShareScreenShotIntent = new Intent(Intent.ACTION_SEND);
        baseShareScreenShotIntent.setType("text/plain"); //$NON-NLS-1$

        PackageManager packageManager = MainController.getInstance().getContext().getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(baseShareScreenShotIntent, 0);

        if (!resInfoList.isEmpty()) {
            String message = MainController.getInstance().getLocalizationHandler().getMessage(50) + " \n" + textToShare + " \n" + MainController.getInstance().getLocalizationHandler().getMessage(52);
            boolean hasClipboard = false;
            for (ResolveInfo resInfo : resInfoList) {
                String packageName = resInfo.activityInfo.packageName;
                String className = resInfo.activityInfo.name;

                if (className.contains("twitter") || className.contains("facebook")
                        || className.contains("google.android.apps.plus") || className.contains("zxing") || className.contains("com.tumblr")) {
                    continue;
                }
                Intent intentToShare = new Intent(Intent.ACTION_SEND);
                intentToShare.setType("text/plain"); //$NON-NLS-1$
                intentToShare.putExtra(Intent.EXTRA_SUBJECT, MainController.getInstance().getLocalizationHandler().getMessage(217));
                intentToShare.putExtra(Intent.EXTRA_TEXT, message);
                intentToShare.setPackage(packageName);
                intentToShare.setClassName(packageName, className);
                intentList.add(intentToShare);

                // A target whose class name contains clipboard, in any letter case, counts as an
                // existing copy option.
                if (className.toLowerCase().contains("clipboard")) {
                    hasClipboard = true;
                }
            }

            // add a copy to clipboard option if no clipboard target was found
            if (!hasClipboard) {
                // Inserted at the front so that, unless it is the only entry, it stays among the
                // initial intents after the last element is taken as the chooser's main target.
                intentList.add(0, createCopyToClipboardIntent(message));
            }

            // Choose an action from the possible list of intents offered.
            if (intentList.size() > 0) {
                // The last intent becomes the chooser's target and the rest are passed as initial
                // intents; e.g. with [copy, A, B], B is the target and copy and A are listed
                // alongside it.
                Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), MainController.getInstance().getLocalizationHandler().getMessage(79));

                // add any remaining intent to the initial extra list in the
                // chooser intent
                Parcelable[] extraIntents = intentList.toArray(new Parcelable[0]);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                MainController.getInstance().getAppCompatActivity().startActivity(chooserIntent);
            }
        }
    }

    /**
     * Sends feedback without log bundling, always through a chooser.
     */
    public static boolean sendFeedback() {
        return sendFeedbackEmail(false/*withLogs*/, false);
    }

    /**
     * Sends feedback with logs; skipChooser only matters when an attachment file exists.
     */
    public static boolean sendFeedbackWithLogs(boolean skipChooser) {
        return sendFeedbackEmail(true/*withLogs*/, skipChooser);
    }

    /**
     * Chooses between a send intent with a single attachment and a plain mailto intent, depending
     * on whether the selected attachment path names an existing file. Any exception is logged and
     * swallowed, and true is returned on every path, so the result does not signal success.
     */
    public static boolean sendFeedbackEmail(boolean withLogs, boolean skipChooser) {
        try {
            String attachmentPath = ""; //$NON-NLS-1$
            // With console or debug logging on, the log file is the candidate attachment even
            // without withLogs; withLogs additionally collects the latest crash and dump files if
            // they exist.
            if (FileLogger.consoleEnabled || FileLogger.debugEnabled || withLogs) {
                attachmentPath = FileLogger.getLogFilePath();
                if (withLogs) {
                    List<String> attachments = new ArrayList<String>();
                    attachments.add(FileLogger.getLogFilePath()); // console log
                    String last_crash_file = CrashActivity.latestCrashFile(); // last crash file
                    if (fileExists(last_crash_file)) {
                        attachments.add(last_crash_file);
                    }
                    String last_dump_file = CrashActivity.latestDumpFile(); // last dump file
                    if (fileExists(last_dump_file)) {
                        attachments.add(last_dump_file);
                    }
                    if (attachments.isEmpty()) {
                        attachmentPath = null;
                    } else if (attachments.size() == 1) { // attach the file directly
                        attachmentPath = attachments.get(0);
                    } else { // more files -> make a zip from them
                        attachmentPath = FileLogger.getLogFilePath(); // fallback if no zip can be made
                        try {
                            String external_dir_path = MainController.getExternalDirPath();
                            if (external_dir_path != null) {
                                String zipPath = external_dir_path + "/LMILogs.zip"; //$NON-NLS-1$
                                zipFiles(attachments.toArray(new String[0]), zipPath);
                                attachmentPath = zipPath;
                            }
                        } catch (IOException ioe) {
                            // keep the log file as attachment
                        }
                    }

                }
            }
            // The recipient address comes from a string resource.
            String address = MainController.getInstance().getResources().getString(R.string.feedback_address);
            if (fileExists(attachmentPath)) {
                // build an intent to send an e-mail with attached log files
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the offered targets toward mail apps.
                intent.setType("message/rfc822"); //$NON-NLS-1$
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
                intent.putExtra(Intent.EXTRA_SUBJECT, buildFeedbackSubject());
                intent.putExtra(Intent.EXTRA_TEXT, ""); //$NON-NLS-1$
                File sdcard = new File(attachmentPath);
                // use a FileProvider to share the file with other applications
                Uri bukURI = FileProvider.getUriForFile(MainController.getInstance().getContext(), "com.mivilin.ignitionpro.android.fileprovider", sdcard); //$NON-NLS-1$
                intent.putExtra(Intent.EXTRA_STREAM, bukURI);
                // Start the activity.
                if (skipChooser) {
                    MainController.getInstance().getAppCompatActivity().startActivity(intent);
                    return true;
                }
                MainController.getInstance().getAppCompatActivity().startActivity(Intent.createChooser(intent, "Email")); //$NON-NLS-1$
            } else {
                // log file is not available, so do not send any attachment
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Without an attachment, the subject is URL-encoded into a mailto URI, and this
                // path always goes through a chooser, whatever skipChooser says.
                Uri data = Uri.parse("mailto:" + address + "?subject=" + Uri.encode(buildFeedbackSubject())); //$NON-NLS-1$ //$NON-NLS-2$
                intent.setData(data);
                MainController.getInstance().getAppCompatActivity().startActivity(Intent.createChooser(intent, "Email")); //$NON-NLS-1$
            }
        } catch (Exception ex) {
            log.errorWithThrowable("can't send feedback email", ex, FileLogger.WARNING); //$NON-NLS-1$
        }
        return true;
    }

    /**
     * Writes each given file into a new zip at targetFile, using the file's full path as the entry
     * name and copying through a 1 KB buffer. On any IOException the zip stream is closed quietly,
     * the partial target file is deleted, and the exception is rethrown so that the caller can
     * fall back to a single attachment.
     */
    private static void zipFiles(String[] filesToZip, String targetFile) throws IOException {
        ZipOutputStream zos = null;

        try {
            zos = new ZipOutputStream(new FileOutputStream(targetFile));
            byte[] buf = new byte[1024];
            int len;

            for (String aFile : filesToZip) {
                log.error("adding " + aFile + " to " + targetFile, FileLogger.defaultZones); //$NON-NLS-1$ //$NON-NLS-2$
                // The input is opened before the inner try, so a missing file goes straight to the
                // outer handler, which removes the partial zip.
                FileInputStream fis = new FileInputStream(aFile);
                try {
                    zos.putNextEntry(new ZipEntry(aFile));
                    while ((len = fis.read(buf)) > 0) {
                        zos.write(buf, 0, len);
                    }
                    zos.closeEntry();
                    log.error("adding to zip succeeded", FileLogger.defaultZones); //$NON-NLS-1$
                } finally {
                    // Closing in finally releases each input file even when writing its entry
                    // fails.
                    fis.close();
                }
            }
            zos.close();
            log.error("zipping succeeded", FileLogger.defaultZones); //$NON-NLS-1$
        } catch (IOException ioe) {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException re) {
                    // do nothing
                }
            }
            File zip = new File(targetFile); // remove the incomplete zip file if it exists
            zip.delete();
            throw ioe;
        }

    }
}
