/*
 * Stores a computer's note through the ignition library's setComputerNotes on a background thread
 * and reports the outcome to the TaskCallback registered for the fragment tag. doInBackground
 * publishes progress 50 and returns the library's code as the result. On success the listener gets
 * back the note given at construction, and onPostExecute always finishes the progress entry keyed
 * by tag and startTime.
 */
package app.tasks;

import app.controller.MainController;
import app.controller.MainFlows;

import com.mivilin.ignition.android.util.FileLogger;

/**
 * Task for setting note.
 *
 */
public class SetComputerNoteTask extends BaseAsyncTask
																  {
    //called from log to differentiate the logs
	private static FileLogger.TagLogger log = FileLogger.createTagLogger( "ReceiveComputerNote" );
	
    /**
     * Passed unchanged to setComputerNotes; note is both the text written and the value handed to
     * onSuccess.
     */
    private long computerId;
    private long noteId;
    long hostId;
    private String noteText;
    private String note;
    
    public SetComputerNoteTask( final long hId, String fragmentTag, long computerId, String noteText, long noteId, String note) {
        super(fragmentTag);
        hostId = hId;
        this.computerId = computerId;
        this.noteId = noteId;
        this.noteText = noteText;
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public long getComputerId() {
        return computerId;
    }

    /**
     * Method called when the Async task has finished it's job.
     */
    @Override
    protected void onPostExecute(Long result) {

        log.debug("onPostExecute(" + (result != null ? Long.toHexString(result) : "null") + ")", FileLogger.DEBUG + FileLogger.ZONE_Y);
        
        if (this.tag!=null) {
            TaskCallback listener = getListener( this.tag );
            
            if (listener!=null) {
                // Only a result of exactly 0 without a cancel request counts as success; other
                // codes go to onError, and after a cancel request no callback runs.
                if(result != null && result == 0L && !isCancelRequested()) {
                    listener.onSuccess(getStartTime(), note);
                } else if (!isCancelRequested()) {
                    listener.onError(getStartTime(), result);
                }
            } else {
                // With no listener for the tag, the task is only removed from the controller's
                // finished tasks.
                MainController.getInstance().removeFinishedTask(this);
            }
        }
        // Runs on every path, whatever the result and whether or not a listener exists, so the
        // progress entry is always closed.
        MainFlows.Companion.finishProgress(this.tag,this.startTime);
    }

    
    /**
     * Method called from doBackGround, when it's invoked with the publishProgress()
     * Provides connection process indication. 
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        if (this.tag!=null) {
        	TaskCallback listener = getListener( this.tag );

            if (listener!=null)
                listener.onProgress(getStartTime(), values[0].intValue());
        }
    }

    /**
     * Method that stores the computer note.
     */
    @Override
    protected Long doInBackground( final Long... hId )
    {
    	log.debug("Going to start. ", FileLogger.DEBUG + FileLogger.ZONE_Y);
        
        publishProgress(50L);
        
        // The library's code is the task result as is; onPostExecute treats 0 as success and any
        // other value as an error.
        return MainController.getInstance().getIgnitionLib()
                .setComputerNotes(hostId, computerId, noteText, noteId, note);
    }
}
