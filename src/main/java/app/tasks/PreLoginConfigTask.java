/*
 * Downloads a JSON config file from the connected site and stores its timeout, help and contact
 * values as controller preferences. The static fetchPreLoginConfig does the work; the task calls
 * it from doInBackground and logs a nonzero result in onPostExecute.
 */
package app.tasks;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import com.mivilin.ignition.android.util.FileLogger;
import app.controller.MainController;
import app.controller.SiteConnectionController;

/**
 * Retrieves pre login JSON config file from the server.
 */
public class PreLoginConfigTask extends BaseAsyncTask {

    private static FileLogger.TagLogger log = FileLogger.createTagLogger("PreLoginConfigDownloaderTask");

    public PreLoginConfigTask() {
        super();
    }

    /**
     * Downloads the config file from the site and stores its timeout, help and
     * contact values as preferences.
     * @return 0 on success, otherwise an error code
     */
    public static long fetchPreLoginConfig() {
        // Starts as the failure code; only a fully parsed HTTP 200 response sets 0. A missing
        // connection controller, an empty file name, any other status or any exception returns
        // this value.
        long errorCode = -1073741818L;
        MainController controller = MainController.getInstance();
        SiteConnectionController connController = controller.getConnectionController(true);
        if (connController != null) {
            String configFileName  = connController.getConfigFileName();
            if (configFileName != null && configFileName.length() > 0) {
                InputStream is = null;
                HttpURLConnection conn = null;
                try {
                    String url;
                    url = connController.getSiteUrl();
                    if (!url.toLowerCase().startsWith("http")) {
                        url = "https://" + url;
                    }
                    if (!url.toLowerCase().endsWith("/")) {
                        url += "/";
                    }
                    url += configFileName;

                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(10000);
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();
                        String line = "";
                        // Lines are concatenated without their line breaks before parsing.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        JSONObject json = new JSONObject(sb.toString());
                        // A missing key throws, and the catch returns the failure code; values
                        // stored before that key stay set. Example: without contactUs, the timeout
                        // and help values are already saved.
                        long timeout = json.getLong("timeout");
                        controller.setPreference("TimeOutForJSONAPI", new Long(timeout));
                        controller.setPreference("QsrHelpURL", json.getString("help"));
                        controller.setPreference("QsrContacURL", json.getString("contactUs"));
                        errorCode = 0;
                    }
                } catch (Exception ex) {
                    log.error(ex.toString(), FileLogger.INFO);
                } finally {
                    // The stream is closed and the connection dropped whether or not parsing
                    // succeeded, and close errors are ignored.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ex2) {}
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }
        return errorCode;
    }

    @Override
    protected void onPostExecute(Long lngErrorCode) {
        if (lngErrorCode != 0) {
            log.error("Error! Code: " + Long.toHexString(lngErrorCode), FileLogger.DEBUG);
        }
    }

    @Override
    protected Long doInBackground(Long... params) {
        log.debug("PreLoginConfigDownloaderTask. Start. ", FileLogger.DEBUG);
        return fetchPreLoginConfig();
    }

}
