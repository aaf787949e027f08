/*
 * Fills a CrashInfo with details of the running device. The constructor copies this package's
 * section of the device's ANR trace file into the user-name field, then sets the product, OS,
 * model, package and selected-host values. Each new instance reads the file and the preferences
 * again.
 */
package app.crash;

import android.os.Build;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.controller.MainController;
import app.prefs.SecurePreferences;

public class DeviceCrashInfo extends CrashInfo {

    /**
     * Returns the longest leading run of digits and dots, so "13.1-beta" gives "13.1" and a string
     * that starts with a letter gives "".
     */
    private static String numericPart(String input) {
        String out = "";
        int i = 0;
        while (i < input.length() && "0123456789.".contains(input.substring(i, i + 1))) i++;
        out = input.substring(0, i);
        return out;
    }

    /**
     * Constructor that sets up the crash information for the current invironment.
     */
    public DeviceCrashInfo() {
        String thisPackageName = MainController.getInstance().getPackageName2();
        if (null != thisPackageName) {
            String logData = null;
            InputStream logStream = null;
            int fileSize = 0, pos, readCount;

            try {
                //Try to open the device's ANR file for processing.
                logStream = new FileInputStream("/data/anr/traces.txt");
                fileSize = logStream.available();
                byte[] barray = new byte[fileSize];
                readCount = 0;
                do {
                    //Read the contents of the ANR file.
                    readCount += logStream.read(barray, readCount, fileSize - readCount);
                } while (readCount < fileSize);
                logData = new String(barray);
                logStream.close();
                logStream = null;
            } catch (Exception e) {
            } finally {
                if (null != logStream) {
                    try {
                        logStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            // If the file is missing or unreadable, logData stays null and no trace text is
            // attached.
            if (null != logData) {
                pos = logData.indexOf(thisPackageName);
                if (-1 != pos) {
                    // The section runs from the package name to the next "-----" marker, or to the
                    // end of the text, and starts at the nearest earlier "----- pid" header if
                    // there is one. For example, a header at 100, the name at 140 and a marker at
                    // 900 give substring(100, 900).
                    int tailPos = logData.indexOf("-----", pos);

                    if (-1 == tailPos) {
                        tailPos = logData.length();
                    }

                    int headPos = logData.lastIndexOf("----- pid", pos);

                    if (-1 != headPos) {
                        pos = headPos;
                    }

                    setUserName(logData.substring(pos, tailPos));
                }
            }
        }

        setProductName("IgnitionAndroid");
        setProductVersion(MainController.getInstance().getVersion());
        setOsName("Android");
        setOsLmi("");
        setProcessName("mivilin.exe");
        // Release "11" and incremental "7.2x" give "11.7.2"; an empty incremental prefix leaves
        // "11".
        String osL = numericPart(Build.VERSION.RELEASE);
        String osH = numericPart(Build.VERSION.INCREMENTAL);
        if (!TextUtils.isEmpty(osH)) osL = osL + "." + osH;
        setOsVersion(osL);
        setOsSpec(Build.MODEL);
        setAppId(thisPackageName);
        // If no host is set, writeUser leaves out the user group.
        SecurePreferences prefs = SecurePreferences.getInstance( null );
        if ( null != prefs ) {
            String curSelHost = (String) prefs.get( "selectedhost" );
            if ( null != curSelHost ) {
                setUserHostId( curSelHost );
            }
        }
    }

} //class DeviceCrashInfo
