package app.crash;

import android.os.Handler;
import android.util.Log;

import com.mivilin.ignition.android.nativeif.NativeInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.filetransfer.MediaStoreFileSource;
import app.controller.MainController;
import app.events.BaseDialogFragment;
import app.events.ConfirmMessage;
import app.events.DialogMessage;
import app.events.ErrorMessage;
import app.events.MessageListener;

/**
 * Controller for the screen that handles the crash reports of the app.
 */
public class CrashActivity {
    /**
     * Assigned in showCrash. dismiss and the dismiss listener use it, so showCrash must run first.
     */
    private androidx.appcompat.app.AppCompatActivity activity = null;
    private CrashLog.CrashReport crashData = null;
    private BaseDialogFragment dialog = null;
    private Handler handler = new CrashTaskHandler();

    /**
     * Returns the latest GuardianCrash file in the application's external folder.
     * @return String containing the file's path.
     */
    public static String latestCrashFile() {
        return findLatestFile("GuardianCrash_");
    }

    /**
     * Returns the latest GuardianDump file in the application's external folder.
     * @return String containing the file's path.
     */
    public static String latestDumpFile() {
        return findLatestFile("GuardianDump_");
    }

    /**
     * Returns the newest file in the application's external folder based on a prefix.
     * @return String containing the path and the file's name.
     */
    private static String findLatestFile(final String prefix) {
        String logsPath = MainController.getExternalDirPath();

        if (MediaStoreFileSource.SCOPED_STORAGE) {
            logsPath += "/" + "Logs";
        }

        if (null != logsPath) {
            File externalStorage = new File(logsPath);
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith(prefix);
                }
            };

            long lastMod = 0;
            File latest = null;
            // listFiles returns null when the folder is missing or unreadable, and then no file is
            // found.
            File[] dumps = externalStorage.listFiles(filter);
            if (null != dumps) {
                for (File file : dumps) {
                    // The newest file wins by modification time, and ties keep the one listed
                    // first. A file reporting time 0 is never chosen because lastMod starts at 0.
                    if (file.lastModified() > lastMod) {
                        latest = file;
                        lastMod = file.lastModified();
                    }
                }
            }
            return (null == latest) ? null : externalStorage + "/" + latest.getName();
        }

        return null;
    }

    /**
     * Saves the given crash report and dump text to files on the external storage.
     * @param xml String containing the crash report to save.
     * @param text String containing the dump text to save.
     */
    private static void saveFiles(String xml, String text) {
        File externalStorage;
        FileWriter writer;
        PrintWriter printer;

        String logsPath = MainController.getExternalDirPath();
        if (null != logsPath) {
            boolean fileExists;

            externalStorage = new File(logsPath);
            // The Logs subfolder is used only when the base folder exists and is writable. The
            // subfolder itself is not created here and must pass the check below.
            if (MediaStoreFileSource.SCOPED_STORAGE && externalStorage.exists() && externalStorage.canWrite()) {
                logsPath += "/" + "Logs";
                externalStorage = new File(logsPath);
            }

            if (externalStorage.exists() && externalStorage.canWrite()) {
                // There is one file per day, named with the yyyy-MM-dd pattern. An existing file
                // is opened in append mode, so later reports that day are added to it.
                String fileName = externalStorage.getPath() + "/GuardianCrash_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())) + ".xml";
                try {
                    fileExists = new File(fileName).exists();
                    writer = new FileWriter(fileName, fileExists);
                    printer = new PrintWriter(writer);
                    if (null != xml) {
                        printer.println(xml);
                    }
                    printer.flush();
                    printer.close();
                } catch (IOException e) {
                    Log.e("GuardianLogFile", "" + e.getMessage(), e);
                    // If the crash file can't be written, the dump file is not attempted.
                    return;
                }
                fileName = externalStorage.getPath() + "/GuardianDump_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())) + ".txt";
                try {
                    fileExists = new File(fileName).exists();
                    writer = new FileWriter(fileName, fileExists);
                    printer = new PrintWriter(writer);
                    if (null != text) {
                        printer.println(text);
                    }
                    printer.flush();
                    printer.close();
                } catch (IOException e) {
                    Log.e("GuardianLogFile", "" + e.getMessage(), e);
                }
            } else {
                Log.e("GuardianLogFile", "External storage can't be written!");
            }
        }
    }

    public void onResume() {
    }

    /**
     * Handles the popups caused by a crash. If log file saving is enabled, then dump and crash files
     * will be stored to external storage, otherwise a confirmation dialog is shown.
     */
    public void showCrash(androidx.appcompat.app.AppCompatActivity activity) {
        this.activity = activity;
        MainController.getInstance().attachActivity(activity);

        //Catch the possible crash report serialized into the current activity's intent.
        Serializable extra = activity.getIntent().getSerializableExtra(activity.getPackageName() + CrashReporter.resultSuffix);
        // The extra may be a finished report, an Exception to build one from, or a bare stack
        // trace. Anything else, or a failed build, leaves crashData null and closes the activity.
        if (extra instanceof CrashLog.CrashReport) {
            crashData = (CrashLog.CrashReport) extra;
        } else
        if (extra instanceof Exception) {
            crashData = CrashLog.createReport(new DeviceCrashInfo(), (Exception) extra);
        } else
        if (extra instanceof StackTraceElement[]) {
            //A bare stack trace is wrapped into a NativeException object.
            NativeInterface.NativeException exception;
            exception = new NativeInterface.NativeException();
            exception.setStackTrace((StackTraceElement[]) extra);
            crashData = CrashLog.createReport(new DeviceCrashInfo(), exception);
        }

        if (null == crashData) {
            activity.finish();
            return;
        }

        boolean saveCrash;
        try {
            // A missing or unreadable preference is treated as disabled.
            saveCrash = (Boolean) MainController.getInstance().getPreferenceOr("SaveCrashdumpsToSDCard", false);
        } catch (Throwable e) {
            e.printStackTrace();
            saveCrash = false;
        }
        if (saveCrash) {
            //Log file saving is enabled, store the last crash report and dump to the external storage.
            saveFiles(crashData.xml, crashData.text);

            //Show the user a message and close the activity when it is dismissed.
            dialog = new ErrorMessage(45).createFragment(null);
            MessageListener dismissListener = new MessageListener() {
                @Override
                public void onMessageReady(DialogMessage message) {
                    CrashActivity.this.activity.finish();
                }
            };
            dialog.setDismissListener(dismissListener);
        } else {
            //Ask the user for confirmation; the answer goes to the task handler.
            dialog = new ConfirmMessage(45,
                    250,
                    251,
                    29,
                    161).createFragment(handler);
        }

        dialog.show(activity.getSupportFragmentManager(), "dlgGuardian");
    }

    public void onStop() {
    }

    /**
     * Passes on the current crash report data and closes the activity.
     */
    public void dismiss() {
        // clearPending runs off the calling thread, and finish is called only after it returns.
        Thread crashlog = new Thread() {
            public void run() {
                CrashLog.clearPending(crashData);
                activity.finish();
            }
        };
        crashlog.start();
    }
}
