/*
 * Fetches a computer's note in the background through the ignition library's getComputerNotes and
 * keeps the answer in note. doInBackground publishes progress 50, makes the call and returns an
 * error code. onPostExecute, on the UI thread, hands that code or the note to the TaskCallback
 * registered for the fragment tag. onCancelled clears the note, so a cancelled run never exposes a
 * partial answer.
 */
package app.tasks;

import app.controller.MainController;

import com.mivilin.ignition.android.nativeif.ComplexJNIObject;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * Task for getting note.
 *
 */
public class ComputerNoteTask extends BaseAsyncTask
{
    //called from log to differenciate the logs
	private static FileLogger.TagLogger log = FileLogger.createTagLogger( "ReceiveComputerNote" );

    /**
     * computerId, noteText and noteId are passed unchanged to getComputerNotes; hostId picks the
     * host the call goes to.
     */
    private long computerId;
    private long noteId;
    long hostId;
    private String noteText;
    /**
     * Stays null until doInBackground reads an answer with a zero error code, and is reset by
     * onCancelled.
     */
    private String note = null;

    /**
     * @param hId The ID of the computer (host).
     */
    public ComputerNoteTask( final long hId, String fragmentTag, long computerId, String noteText, long noteId )
    {
        super(fragmentTag);
        hostId = hId;
        this.computerId = computerId;
        this.noteId = noteId;
        this.noteText = noteText;
    }

    public String getNote() {
        return note;
    }
    
    public long getNoteId() {
        return noteId;
    }

    public long getComputerId() {
        return computerId;
    }
    
    @Override
    protected void onCancelled(Long result) {
        note = null;
    }

    /**
     * Method called when the Async task has finished it's job.
     */
    @Override
    protected void onPostExecute(Long result) {

        log.debug("ReceiveComputerNote. onPostExecute(" + (result != null ? Long.toHexString(result) : "null") + ")", FileLogger.DEBUG + FileLogger.ZONE_Y);
        
        if (this.tag!=null) {
            TaskCallback listener = getListener( this.tag );
            
            if (listener!=null) {
                // Success needs a result of exactly 0 and no cancel request; a null or nonzero
                // result goes to onError, and once a cancel is requested neither callback runs.
                if(result != null && result == 0L && !isCancelRequested()) {
                    listener.onSuccess(getStartTime(), note);
                } else if (!isCancelRequested()) {
                    listener.onError(getStartTime(), result);
                }
            } else {
                // Without a listener for the tag, nobody can take the result, so the task is only
                // dropped from the controller's finished tasks.
                MainController.getInstance().removeFinishedTask(this);
            }
        }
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
     * Method that fetches the computer note.
     */
    @Override
    protected Long doInBackground( final Long... hId )
    {
    	log.debug("ReceiveComputerNote. Going to start. ", FileLogger.DEBUG + FileLogger.ZONE_Y);
        // Starts at 0, so a null returnObject counts as success with note still null.
        long retCode = 0L;
        
        publishProgress(50L);
        
        Object returnObject = MainController.getInstance().getIgnitionLib()
                .getComputerNotes(hostId, computerId, noteText, noteId);
        
        if (returnObject!=null) {
            // A nonzero code from the returned object becomes the task result and clears the note;
            // a zero code keeps the answer string and leaves the result at 0.
            if (((ComplexJNIObject)returnObject).getErrorCode()!=0) {
            	note = null;
                retCode = ((ComplexJNIObject)returnObject).getErrorCode();
            } else {
            	note = ((ComplexJNIObject)returnObject).getAnswer();
            }
        }
        
        return retCode;
    }
}
