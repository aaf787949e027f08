/*
 * Runs a thread that, each time it is woken, flushes and closes the remote screen once it is
 * initialised, then marks rendering as needed so RenderingTimer's loop draws it. Between passes it
 * blocks in awaitSignal, and stopWork3 sets the stop flag and wakes it so the loop exits. One
 * instance lives in a static field; getInstance(true) creates it but does not start it.
 */
package worker;

import app.flow.RemoteController;
import com.mivilin.ignition.android.util.FileLogger;

public class TextureRefreshWorker extends PausableThread
{
    private static FileLogger.TagLogger log = FileLogger.createTagLogger("TextureRefreshWorker");
	private static TextureRefreshWorker instance = null;
	private boolean stopRequested = false;			// used on stop()
	
	
	private TextureRefreshWorker(){	}
	
	/**
	 * Stops the instance and removes it.
	 */
	public synchronized static void stopInstance()
	{
		if (instance != null)
		{
            log.debug("Clearing instance. (RCScreen start-stop)", FileLogger.ZONE_Q + FileLogger.ZONE_W);
			instance.stopWork3();
			// release worker instance
			instance = null;
		}
	}
	
	
	/**
	 * Singleton creator
	 * @return the instance or null
	 */
	public synchronized static TextureRefreshWorker getInstance(boolean yes)
	{
		// With yes false nothing is created, so the caller gets null until an instance exists.
		if (instance == null && yes == true)
		{
            log.debug("Creating new instance. (RCScreen start-stop)", FileLogger.ZONE_P + FileLogger.ZONE_W);
			instance = new TextureRefreshWorker();
			instance.setName("TextureRefreshWorker");
		}
		
		return instance;
	}
	
	
	
	/**
	 * Stops the worker's loop.
	 */
	public void stopWork3()
	{
		log.trace("stopWork() (RCScreen start-stop)",FileLogger.ZONE_Q + FileLogger.ZONE_W);
		stopRequested = true;
		wake();
	}
	
	
	
	/**
	 * Method run on starting the thread.
	 */
	public void run()
	{
		super.run();

		// Thread.MAX_PRIORITY - 2 is priority 8.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY - 2 );
        log.debug("Started. (RCScreen start-stop)", FileLogger.ZONE_U + FileLogger.ZONE_P);

        try
		{
	        while (stopRequested == false)
	        {
	        	// Runs once right after start and then once per wake; nothing happens while the
	        	// screen is missing or not yet initialised.
	        	if (RemoteController.getOrCreate(false).getScreen() != null)
		        	if (RemoteController.getOrCreate(false).isRemoteScreenInited() == true)
		        	{
                        RemoteController.getOrCreate(false).getScreen().flush();
                        RemoteController.getOrCreate(false).getScreen().close();
		        		
		        		// RenderingTimer polls isRenderingNeeded, so this flag makes it render on
		        		// its next pass.
		        		RemoteController.getOrCreate(false).setRenderingNeeded(true);
		        	}				
	        	// make the execution of this thread 'pausable'
	        	synchronized (this)
				{
	        		awaitSignal();
				}
	        }
		}
		catch (Exception ex) {
            log.error(ex.toString(), FileLogger.ZONE_U + FileLogger.ZONE_S);
		}
		
		// zero the instance
		synchronized (TextureRefreshWorker.class)
		{
			// A newer instance made after stopInstance is left in place.
			if (instance == this)
				instance = null;
		}
		
        log.debug("Stopped. (RCScreen start-stop)", FileLogger.ZONE_Q + FileLogger.ZONE_W );
	}
}
