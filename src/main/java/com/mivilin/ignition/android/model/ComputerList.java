/*
 * Keeps the known remote hosts in a map keyed by numeric host ID and answers lookups over them.
 * Hosts come in either built from raw fields or as finished Host objects. Host keeps its ID as a
 * string, so adding parses it to a long and listing wake-on-LAN hosts parses it back. A later add
 * with an existing ID replaces the earlier host. The wake-on-LAN ready flag is set on hosts
 * already in the map; no method removes a host.
 */
package com.mivilin.ignition.android.model;

import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ComputerList {
    
    private static FileLogger.TagLogger logger = FileLogger.createTagLogger("ComputerList");
    
    /**
     * Key is the numeric form of each host's ID, so one ID maps to at most one Host.
     */
    HashMap<Long, Host> hosts = new HashMap<Long, Host>();
    
    public void addComputer(int hostStatus, long hostId, int productType, 
            String hostName, String hostDescription, String hostEmail, String groupName, long groupID, long buildNumber, boolean isModernAgent) {
    	Host h = new Host();
    	h.setHostStatus(hostStatus);
    	h.setHostId(String.valueOf(hostId));
    	h.setProductType(productType);
    	h.setHostName(hostName);
    	h.setHostDescriptionAndName(hostDescription);
    	h.setEmail(hostEmail);
    	// intValue keeps only the low 32 bits, so a group ID of 4294967297 becomes 1.
    	h.setGroupId(Long.valueOf(groupID).intValue());
    	h.setBuildNumber(buildNumber);
    	h.groupName = groupName;
    	h.setWolable(isModernAgent);
    	
    	// HashMap.put replaces any host already stored under this ID.
    	hosts.put(hostId, h);
    }
    
    public void addComputer(Host h) {
        try {
            // A host ID that does not parse as a long, such as "abc", is logged and the host is
            // left out.
            hosts.put(Long.valueOf(h.hostId), h);
        } catch (NumberFormatException e) {
            logger.error("Host not added. Invalid host ID!", FileLogger.ZONE_B);
        }
    }
    
    public void dump() {
        Set<Long> keys = hosts.keySet();
        Iterator<Long> itr = keys.iterator();
        
        while (itr.hasNext()) {
            Long key = itr.next();
            Host h = hosts.get(key);
            // Writes to standard output, not to the file logger, in the map's unspecified order.
            System.out.println("HostID:{" + h.hostId + "} Name:{" + 
                    h.hostName + "} Desc:{" + h.hostDescription + "} email:{" +
                    h.email + "} Group{" + h.groupId + "}{" + h.groupName + "} WoLAble:{"+ h.isWolable()+"}");
        }
    }
    
    public List<Host> getComputers() {
        // Returns a new list, so adding to or removing from it leaves the map unchanged; order
        // follows the map and is not stable.
        return new ArrayList<Host>(hosts.values());
    }
    
    /**
     * Returns null when no host has this ID.
     */
    public Host getHostByID(long hostID) {
        return hosts.get(hostID);
    }
    
    public long[] getWOLableHostIDs() {
    	ArrayList<Long> hostIDs = new ArrayList<Long>();
    	
		for (Host h : hosts.values())
		{
			if (h.isWolable())
				hostIDs.add(Long.valueOf(h.getHostId()));
		}
		
		long[] hostIDArray = new long[hostIDs.size()];
		for (int i=0; i<hostIDs.size(); i++) {
			// Unboxes each collected ID; with no wake-on-LAN hosts the result is an empty array,
			// not null.
			hostIDArray[i] = hostIDs.get(i);
		}
		
		return hostIDArray;
    }
    
    public void setHostToWOLReady(long hostID, long secondsSinceLastCommand) {
    	Host h = hosts.get(hostID);
    	
    	// An unknown ID is only logged and nothing changes.
    	if (h != null) {
    		h.setWOLReady(true);
    		h.setWOLCommandTimeDiff(secondsSinceLastCommand);
    		logger.debug("Set host to WOL ready. HostID: "+hostID+" SecondsSinceLast: "+secondsSinceLastCommand+" wolLastCommandTime: "+h.getWOLCommandTime(), FileLogger.ZONE_B);
    	} else {
    		logger.error("Can't update host to WOL ready, because it's not in the list. HostID: "+hostID, FileLogger.ZONE_B);
    	}
    }
    
    public int size() {
        // Equals the number of distinct IDs added.
        return hosts.keySet().size();
    }

}
