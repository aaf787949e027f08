package app.tasks;

import app.controller.MainController;

import com.mivilin.ignition.android.model.HostAlert;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;

/**
 * This is an asyncTask which receives the list of pending alerts from the host computer.
 */
public class AlertListTask extends BaseAsyncTask
{
    //called from log to differenciate the logs
	private static FileLogger.TagLogger log = FileLogger.createTagLogger( "ReceiveComputerAlerts" );

	/**
	 * Starts as the caller's list and is replaced by a copy only when the fetch returns 0.
	 */
	ArrayList<HostAlert> alerts;

    long hostId;

    /**
     * @param hId The ID of the computer (host) .
     */
    public AlertListTask( final long hId, String fragmentTag, ArrayList<HostAlert> alerts )
    {
        super(fragmentTag);
        hostId = hId;
        this.alerts = alerts;
    }

    /**
     * Method called when the Async task has finished it's job.
     */
    @Override
    protected void onPostExecute(Long result) {

        log.debug("Receive alert list. onPostExecute(" + (result != null ? Long.toHexString(result) : "null") + ")", FileLogger.DEBUG | FileLogger.ZONE_Y);
        
        if (this.tag!=null) {
            TaskCallback listener = getListener(this.tag);
            
            if (listener!=null) {
                // On failure onError gets the code, and alerts keeps whatever it held before.
                if(result != null && result == 0L && !isCancelRequested()) {
                    listener.onSuccess(getStartTime(), alerts);
                } else if (!isCancelRequested()) {
                    listener.onError(getStartTime(), result);
                }
            } else {
                MainController.getInstance().removeFinishedTask(this);
            }
        }
        // Sent on every completion, whatever the result.
        MainController.getInstance().sendCommand("Alerts loaded.");

    }

    
    /**
     * Method called from doBackGround, when it's invoked with the publishProgress()
     * Provides connection process indication.
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        if (this.tag!=null) {
            TaskCallback listener = getListener(this.tag);

            if (listener!=null)
                listener.onProgress(getStartTime(), values[0].intValue());
        }
    }

    /**
     * Method that fetches the alert list.
     */
    @Override
    protected Long doInBackground( final Long... hId )
    {
        log.debug("Receive alert list. ", FileLogger.DEBUG | FileLogger.ZONE_Y);
        long retCode;
        publishProgress(50L);
        // The library fills this buffer. 5 is only the starting capacity, not a limit.
        ArrayList<HostAlert> AlertsOutBuf = new ArrayList<HostAlert>(5);
        retCode = MainController.getInstance().getIgnitionLib().getHostAlertList(hostId, AlertsOutBuf);

        if (retCode == Long.valueOf(0L).longValue())
        {
            // Copied so that alerts does not share the buffer the library wrote into.
            alerts = new ArrayList<HostAlert>(AlertsOutBuf);
        }
        
        return retCode;
    }
}
