package app.tasks;

import app.controller.MainController;

import com.mivilin.ignition.android.model.HostAlertDetails;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * This is an asyncTask which receives the details of an alert from the host computer.
 */
public class AlertDetailTask extends BaseAsyncTask
{
    //called from log to differenciate the logs
	private static FileLogger.TagLogger log = FileLogger.createTagLogger( "ReceiveComputerAlertDetail" );

	/**
	 * Written in doInBackground and read in onPostExecute3. Cleared when the task is cancelled.
	 */
	HostAlertDetails details = null;

    long hostId;
    long detailId;

    /**
     * @param hId The ID of the computer (host).
     * @param alertId The ID of the alert.
     */
    public AlertDetailTask( final long hId, final long alertId, String fragmentTag )
    {
        super(fragmentTag);
        hostId = hId;
        detailId = alertId;
    }

    @Override
    protected void onCancelled(Long result) {
        details = null;
    }

    /**
     * Method called when the Async task has finished it's job.
     */
    @Override
    protected void onPostExecute(Long result) {

        log.debug("Receive alert detail. onPostExecute(" + (result != null ? Long.toHexString(result) : "null") + ")", FileLogger.DEBUG | FileLogger.ZONE_Y);
        
        if (this.tag!=null) {
            TaskCallback listener = getListener(this.tag);
            
            if (listener!=null) {
                // 0 goes to onSuccess and any other code to onError. After a cancel, neither is
                // called.
                if(result != null && result == 0L && !isCancelRequested()) {
                    listener.onSuccess(getStartTime(), details);
                } else if (!isCancelRequested()) {
                    listener.onError(getStartTime(), result);
                }
            } else {
                // With no listener for the tag, the task is removed from the controller's tasks.
                MainController.getInstance().removeFinishedTask(this);
            }
        }
        // Sent on every completion, whatever the result.
        MainController.getInstance().sendCommand("Alert details loaded.");
    }

    
    
    /**
     * Method called from doInBackground, when it's invoked with the publishProgress()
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
     * Method that fetches the alert details.
     */
    @Override
    protected Long doInBackground( final Long... hId )
    {
        log.debug("Receive alert details. ", FileLogger.DEBUG | FileLogger.ZONE_Y);
        // Stays 99 when the library returns null or an object that is neither details nor an
        // Integer.
        long returnCode = 99L;
        
        details = null;
        
        publishProgress(50L);
        
        Object returnObject = MainController.getInstance().getIgnitionLib()
                .getHostAlertDetails(hostId, detailId);
        
        if (returnObject != null) {
            if (returnObject instanceof HostAlertDetails) {
                details = (HostAlertDetails) returnObject;
                returnCode = 0L;
            } else if (returnObject instanceof Integer){
                details = null;
                // An Integer result is the library's error code and is passed on to onError.
                returnCode = (Integer)returnObject;
            }
        }
        
        return returnCode;
    }
}
