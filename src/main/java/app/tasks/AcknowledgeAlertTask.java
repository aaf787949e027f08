package app.tasks;

import app.controller.MainController;
import app.controller.MainFlows;

import com.mivilin.ignition.android.model.HostAlertDetails;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * This is an asyncTask which acknowledges an alert on the host computer and reloads its details.
 */
public class AcknowledgeAlertTask extends BaseAsyncTask
{
    //called from log to differenciate the logs
	private static FileLogger.TagLogger log = FileLogger.createTagLogger( "ReceiveComputerNote" );


	long hostId;
	private long alertId;
	HostAlertDetails details = null;

	/**
	 * @param hostId The ID of the computer (host).
	 * @param parentFragmentTag Parent fragment tag.
     * @param alertId alert id
     */

	public AcknowledgeAlertTask(long hostId, String parentFragmentTag,long alertId){
		super(parentFragmentTag);
		this.hostId = hostId;
        this.alertId = alertId;
	}

	public long getAlertId() {
		return alertId;
	}

	/**
	 * Method called when the Async task has finished it's job.
	 */
	@Override
	protected void onPostExecute(Long result) {

		log.debug("onPostExecute(" + (result != null ? Long.toHexString(result) : "null") + ")", FileLogger.DEBUG | FileLogger.ZONE_Y);

		if (this.tag != null) {
            TaskCallback listener = getListener(this.tag);

			if (listener != null) {
				if (result != null && result == 0L && !isCancelRequested()) {
					// details is set only when the acknowledge and the reload both succeeded.
					listener.onSuccess(getStartTime(), details);
				} else if (!isCancelRequested()) {
					listener.onError(getStartTime(), result);
				}
			} else {
				MainController.getInstance().removeFinishedTask(this);
			}
		}

        // Runs on every outcome and uses startTime as the request key.
        MainFlows.Companion.finishProgress(this.tag,startTime);
		MainController.getInstance().sendCommand("Acknowledged.");

	}


	/**
	 * Method called from doBackGround, when it's invoked with the publishProgress()
	 * Provides connection process indication.
	 */
	@Override
	protected void onProgressUpdate(Long... values) {
		if (this.tag != null) {
            TaskCallback listener = getListener(this.tag);

			if (listener != null)
				listener.onProgress(getStartTime(), values[0].intValue());
		}
	}

	/**
	 * Method that acknowledges the alert and then fetches its details.
	 */
	@Override
	protected Long doInBackground( final Long... hId )
	{
		log.debug("SendAcknowledgeAlertTask going to start. ", FileLogger.DEBUG + FileLogger.ZONE_Y);
		long retCode;
		// Progress is 20 before the acknowledge call and 60 after it.
		publishProgress(20L);

		retCode = MainController.getInstance().getIgnitionLib().sendAcknowledgeAlert(hostId, alertId);

		publishProgress(60L);

		// Details are fetched only after a successful acknowledge. A failed acknowledge code is
		// returned unchanged.
		if (retCode == 0L) {
			Object returnObject = MainController.getInstance().getIgnitionLib()
					.getHostAlertDetails(hostId, alertId);

			// A missing or wrong-typed details object turns the successful acknowledge into 99.
			if (returnObject == null || !(returnObject instanceof HostAlertDetails)) {
				retCode =  99L;
			} else {
				details = (HostAlertDetails) returnObject;
			}
		}

		return retCode;
	}

}
