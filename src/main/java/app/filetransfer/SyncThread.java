/*
 * Thread base that runs the subclass's perform() once and hands two boolean results to other
 * threads. The worker can publish a mid-run result through notifySyncPoint, which one waiter takes
 * with waitForSyncPoint, and run() publishes perform()'s outcome for waitForTermination. All of
 * this shared state is guarded by the thread object's own monitor, and the waiters block with
 * wait() until a notifyAll() from the producing side. Each result is cached after the first take,
 * so repeated waits return at once.
 */
package app.filetransfer;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.FileLogger.TagLogger;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class SyncThread extends Thread {
	private static TagLogger log = FileLogger.createTagLogger("FMSyncThread");
	
	/**
	 * Non-null only while a caller is blocked inside waitForSyncPoint.
	 */
	ArrayBlockingQueue<Boolean> waitQueue  = null;
	/**
	 * Once set, every later waitForSyncPoint returns this value immediately.
	 */
	Boolean savedNotification = null;
	ArrayBlockingQueue<Boolean> terminationQueue  = new ArrayBlockingQueue<Boolean>(1);
	boolean terminationResult = false;
	
	SyncThread linked = null;
	
	public abstract boolean perform() throws IOException;

	public void setLinked(SyncThread linked) {
		this.linked = linked;
	}
	
	public void notifySyncPoint(boolean ok) {
        synchronized(this) {
        	if (waitQueue != null) {
                log.debug("notification offered", FileLogger.ZONE_N);
        		// The queue holds one value, so a second offer before the waiter polls is dropped.
        		waitQueue.offer(ok);
        		// wakes the waiter, which waits on this monitor so that this method can enter
        		notifyAll();
        	}
        	else {
                log.debug("syncPoint called before waitForSyncPoint, notification saved", FileLogger.ZONE_N);
        		// A later call before any waiter overwrites this value.
        		savedNotification = ok;
        	}
        }		
	}

	public boolean waitForSyncPoint() {
        synchronized(this) {
        	boolean result = false;
        	if (savedNotification == null) {
        		if (waitQueue == null) {
                    log.debug("waitForSyncPoint called, taking notification", FileLogger.ZONE_N);

        			try {
        				waitQueue = new ArrayBlockingQueue<Boolean>(1);
        				// wait() releases the monitor, so notifySyncPoint can offer meanwhile
        				Boolean taken;
        				// The loop re-polls after each wake-up, so notifications meant for the
        				// termination wait do not end it early.
        				while ((taken = waitQueue.poll()) == null) {
        					wait();
        				}
        				result = taken;
        				savedNotification = result;

                        log.debug("notification taken and saved", FileLogger.ZONE_N);
        			}
        			catch (InterruptedException e) {
        				// An interrupt leaves savedNotification unset and clears waitQueue, so a
        				// later call can wait again.
        				log.errorWithThrowable("returning false", e, FileLogger.ZONE_N);
        			}
        			finally {
        				waitQueue = null;	
        			}	
        		}
        		else {
                    log.error("waitForSyncPoint was called twice or more, returning false", FileLogger.ZONE_N);
        		}        		
        	}
        	else {
        		result = savedNotification;
                log.debug("saved notification returned", FileLogger.ZONE_N);
        	}
        	
			return result;
        }		
	}

	public synchronized boolean waitForTermination() {
		try {
			if (terminationQueue != null) {
                log.debug("waitForTermination called, taking termination result", FileLogger.ZONE_N);

				// wait() releases the monitor, so notifySyncPoint can enter meanwhile
				Boolean taken;
				while ((taken = terminationQueue.poll()) == null) {
					wait();
				}
				terminationResult = taken;
				// Nulling the queue marks the result as cached, so later calls return without
				// blocking. An interrupted wait leaves the queue set, so the next call waits
				// again.
				terminationQueue = null;

                log.debug("termination result taken and saved", FileLogger.ZONE_N);
			}
			else {
                log.debug("waitForTermination recalled, returning saved termination result", FileLogger.ZONE_N);
			}

			return terminationResult;
		}
		catch (InterruptedException e) {
			log.errorWithThrowable("returning false", e, FileLogger.ZONE_N);
			return false;
		}
	}
	
	@Override
	public void run() {
		Boolean terminationRequest = false;
		try {
			// Only IOException is mapped to false here. Any other exception still reaches the
			// finally block with the initial false and then propagates.
			terminationRequest = perform();
		}
		catch (IOException e) {
			terminationRequest = false;
		}
		finally {
    		synchronized (this) {
    			// Publishing under the monitor, followed by notifyAll, releases a thread blocked
    			// in waitForTermination.
    			terminationQueue.offer(terminationRequest);
    			notifyAll();
    		}
		}
	}
}
