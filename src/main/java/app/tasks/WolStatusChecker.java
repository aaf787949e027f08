/*
 * Watches hosts that were sent a wake-on-LAN command and reports whether each came online, polling
 * on a background task every 30 seconds. Callers register hosts with addToWatchList, which seeds a
 * per-host try counter in the shared pendingHosts map. doInBackground asks the ignition library
 * which pending hosts are online, advances the counters and emits (hostId, flag) pairs through
 * publishProgress. onProgressUpdate passes those pairs on to the listener. The loop ends once the
 * map is empty or cancellation is requested.
 */
package app.tasks;

import app.controller.MainController;
import app.hosts.AlertActionListener;
import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WolStatusChecker extends BaseAsyncTask
{
	// Logger
	private static FileLogger.TagLogger logger = FileLogger.createTagLogger("Async - WOLStatusChecker");
	
	/**
	 * Both flags travel as the second progress value, and onProgressUpdate compares against these
	 * same instances.
	 */
	private final static Long successFlag = 1L;
	private final static Long failureFlag = 0L;

	private AlertActionListener listener;	
	/**
	 * Maps host id to try count; it is synchronized because callers change it while the background
	 * loop reads it.
	 */
	private Map<Long, Long> pendingHosts;
	
	long sessionId;
		
	public WolStatusChecker(long sessionId, AlertActionListener listener)
	{
		this.sessionId = sessionId;
		this.listener = listener;
		pendingHosts = Collections.synchronizedMap(new HashMap<Long, Long>()); 
	}
	
	public boolean addToWatchList(Host host)
	{
		boolean retVal = false;
		long wolCommandTimeDiff = host.getWOLCommandTimeDiff();
		
		// Hosts are watched only when the elapsed time is 0 to 299, giving a try count of 0 to 9.
		// For example, a diff of 95 seeds a count of 3, and a diff of 300 or more is rejected.
		if(wolCommandTimeDiff >= 0)
		{
			long try_count = wolCommandTimeDiff / 30;
			if(try_count < 10)
			{
				retVal = true;
				pendingHosts.put(host.getHostId(), try_count);
			}
		}		
		
		return retVal;
	}
	
	public boolean isWatched(Host host)
	{
		return pendingHosts.containsKey(host.getHostId());
	}
	
	@Override
	protected void onProgressUpdate(Long... values)
	{		
		Long hostId = values[0];
		Long retValue = values[1];
		
		// Success means the host woke and its alert is removed, while failure means it ran out of
		// tries and the alert is acknowledged.
		logger.debug("onProgressUpdate HostID: " + hostId + " Res: " + (retValue == successFlag ? "TRUE" : "FALSE") , FileLogger.DEBUG + FileLogger.ZONE_Y);
		if (listener != null)
		{
			if(retValue == successFlag)
			{
				logger.debug("Sent WOL_SUCCESS to listener. Listener: " + listener.toString(), FileLogger.DEBUG + FileLogger.ZONE_Y);
				listener.onAlertRemoved(hostId);
			}
			
			if(retValue == failureFlag) 
			{
				logger.debug("Sent WOL_FAILED to listener. Listener: " + listener.toString(), FileLogger.DEBUG + FileLogger.ZONE_Y);
				listener.onAlertAcknowledged(hostId);
			}
	    }
		else
		{
			logger.warning("Listener publish failed, because Listener is NULL!", FileLogger.DEBUG + FileLogger.ZONE_Y);
		}		
	}
	
	public void clear()
	{
		if(pendingHosts != null) pendingHosts.clear();
	}
	
	public void removeHost(Host host)
	{
		if(pendingHosts != null && host != null) pendingHosts.remove(host.getHostId());
	}
	
	/**
	 * Unboxes the host ids into a primitive array for the library call, which returns the ids that
	 * are online.
	 */
	public long[] checkHostsOnline(Long[] params)
	{
		long[] templist = new long[params.length];
		int i = 0;
		    
		for (Long param : params)
		{
			templist[i++] = param;
		}
		    	
		return MainController.getIgnitionLib().wolAreHostOnline(sessionId, templist);
	}
	
	@Override
	protected void onCancelled()
	{	
		logger.debug("Host WOL status checker canceled.", FileLogger.DEBUG + FileLogger.ZONE_Y);
	}
	
	@Override
    protected Long doInBackground(Long... params) 
    {	    
	    List<Long> wokeHosts = new ArrayList<Long>();
	    List<Long> expiredHosts = new ArrayList<Long>();
	    
	    while (!pendingHosts.isEmpty() && !isCancelRequested())
	    {
	    	logger.debug("Getting WOL hots. Count: " + pendingHosts.size(), FileLogger.DEBUG + FileLogger.ZONE_Y);
	    	// The key set is copied to an array so the query does not hold the map while the
	    	// library call runs.
	    	long[] onlineHosts = checkHostsOnline(pendingHosts.keySet().toArray(new Long[pendingHosts.keySet().size()]));
	    	wokeHosts.clear();
	    	expiredHosts.clear();
	    	   	
	    	if(onlineHosts != null)
	    	{
	    		// Collect the hosts that are already awake/online
	    		for (long hostId : onlineHosts)
	    		{
	    			logger.debug("Host waked up. Host id: " + hostId, FileLogger.DEBUG + FileLogger.ZONE_Y);
	    			wokeHosts.add(hostId);
	    		}	    		
	    	}

	    	try
	    	{		    	
	    		// The online result is taken before the sleep, so awake hosts are reported about
	    		// 30 seconds later.
	    		Thread.sleep(30 * 1000); //Sleep for 30 sec
	    	}
	    	catch (InterruptedException e)
	    	{
	    		// An interrupt only requests cancellation; this pass still finishes and the loop
	    		// condition then ends it.
	    		cancel(true);
	    	}
	    	
	    	// Iterate on the watch list to check which host exceed the limit
	    	synchronized (pendingHosts)
	    	{
	    	for(Map.Entry<Long, Long> pendingHost : pendingHosts.entrySet())
	    	{
	    		Long value = pendingHost.getValue();
	    		Long key   = pendingHost.getKey();
	    		Long newValue = value + 1L;
	    		// A host expires on the pass where its count would exceed 10, unless it just woke.
	    		// A host seeded at 9 goes to 10 on the first pass and expires on the second.
	    		if(newValue > 10L && !wokeHosts.contains(key)) // The host has exceeded the try limit
	    		{
	    			logger.debug("Host removed from WOL watch list. Try counter exceed the limit. Host id: "+ key, FileLogger.DEBUG + FileLogger.ZONE_Y);
	    			expiredHosts.add(key);
	    		}
	    		else pendingHosts.put(key, newValue);	    		
	    	}
	    	}
	    	
	    	// Remove hosts in woke state          	  
	    	for (Long wokeHostId : wokeHosts)
	    	{
	    		pendingHosts.remove(wokeHostId);
	    		publishProgress(wokeHostId, successFlag);
	    	}
	    	
	    	// Remove expired hosts from the watch list and report them as failed
	    	for (Long expiredHost : expiredHosts)
	    	{
	    		pendingHosts.remove(expiredHost);
	    		publishProgress(expiredHost, failureFlag);
	    	}
	    }
		// The task has no result of its own, since outcomes are delivered only as progress
		// updates.
		return null; 
	}
}
