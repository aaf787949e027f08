package app.crash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitionpro.android.GuardianProxy;

import app.controller.MainController;
import app.flow.RemoteController;

/**
 * Helper class for launching the GuardianProxy activity upon crashes and forwarding
 * the crash data to it.
 */
public class CrashReporter {

    public static String resultSuffix = ".crashResult";
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("GuardianInterface");
    /**
     * Set once reporting starts and never cleared here, because the process is killed at the end
     * of reportCrash.
     */
    private static volatile boolean inProgress = false;

    /**
     * Function that creates the current crash report, then forwards it to the Guardian proxy
     * and kills the current process.
     * @param exception Exception object describing the crash.
     */
    public synchronized static void reportCrash(Exception exception) {
        exception.printStackTrace();

        MainController controller = MainController.getInstance();
        final Context context = controller.getContext();

        // Without a context nothing is reported and the flag stays unset.
        if (null == context) {
            return;
        }

        //Guard against recursive crash calls.
        if (inProgress) {
            return;
        }
        inProgress = true;

        try {
            log.errorWithThrowable("An exception reached GuardianInterface.", exception, FileLogger.ZONE_T);
        } catch (Exception il) {
        }

        //Create an instance of the crash data.
        final CrashInfo _crashInfo = new DeviceCrashInfo();
        //Create a crash report containing a dump and an XML description of the crash.
        final CrashLog.CrashReport _result = CrashLog.createReport(_crashInfo, exception);

        //Serialize the report into the data to be forwarded to the proxy and launch the proxy with the serialized data.
        // The package name as CrashActivity.showCrash reads it; the controller's copy stays null
        // when setScreen finds the screen already attached, which gave the key "null.crashResult".
        String mPackageName = context.getPackageName();
        Intent guardianIntent = new Intent(context, GuardianProxy.class);
        // The key is the package name plus resultSuffix, the same key CrashActivity.showCrash
        // reads. A null report makes showCrash close without a dialog.
        guardianIntent.putExtra(mPackageName + resultSuffix, _result);
        if (!(context instanceof Activity)) {
            guardianIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(guardianIntent);

        //Run the remote controller's disconnect function.
        RemoteController remoteController = RemoteController.getOrCreate( false );
        if ( null != remoteController ) {
            remoteController.disconnect();
        }

        //Kill the current instance of the application.
        if ( context instanceof Activity ) {
            ((Activity) context).finish();
        }

        // This must stay last: the proxy activity is already started and the remote connection
        // closed before the process ends.
        android.os.Process.killProcess( android.os.Process.myPid() );
    } //reportCrash
}
