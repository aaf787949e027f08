package worker;

/**
 * This class is intended to be derived by all worker threads, that should be interruptable.
 */
public class PausableThread extends Thread {

	/** volatile to solve the missed-signal problem  */
	private volatile boolean signaled = false;

	/**
	 * Awake a thread
	 */
	public synchronized void wake(){
		// The flag is set under the same lock that awaitSignal waits on. A wake that comes before
		// the wait is kept, and the next awaitSignal returns at once.
		notify();
		signaled = true;
	}

	/** wait for a signal */
	protected synchronized void awaitSignal(){
		if ( !signaled ) {
			try {
				wait();
			} catch (InterruptedException x) {	}
		}
		// Clearing consumes the signal, so several wakes before one wait count as one. An
		// interrupt also ends the wait and clears the flag.
		signaled = false;
	}

	/** wait for a signal for timeout msecs */
	protected synchronized void awaitSignalTimeout(long timeout){
		if ( !signaled )
		{
			try
			{
				wait(timeout);
			}
			catch (InterruptedException x)
			{	}
		}
		signaled = false;
	}

	
}
