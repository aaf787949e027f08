package com.mivilin.ignition.android.nativeif;

import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.logging.LogFactory;
import com.mivilin.ignition.android.logging.Logger;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks used by the Native layer to read, modify and persist the
 * file manager cloud accounts, which are stored as a JSON object.
 */
public class FMCloudAccountsNativeCallbacks
{
	/**
	 * Logger for this class.
	 */
	private static Logger log = LogFactory.getLogger("FMCloudAccountsNativeCallbacks");
	/**
	 * List of account IDs currently fetched.
	 */
	private Vector<Long> fetchedAccountIds;
	/**
	 * JSON object wrapper for the persisted accounts.
	 */
	private JSONObject accounts;
	
	/**
	 * Default constructor, loads the persisted accounts.
	 */
	public FMCloudAccountsNativeCallbacks() throws JSONException
	{
		// The stored preference must be a JSON object string. Otherwise the JSONException reaches
		// the caller and no instance is made.
		accounts = new JSONObject((String) AppContext.getInstance().getPreference("FMAccountPersistentStore"));
	}
	
	/**
	 * Saves the unmodified accounts to the persistent store.
	 */
	private void saveAccounts()
	{
		// Only accounts whose "modified" flag is false are written. Pending creations and edits
		// stay in memory; an edited account keeps its previously stored copy until committed. An
		// entry without a "modified" flag makes getBoolean throw, is logged and is not saved.
		JSONObject accounts_save = new JSONObject();
		JSONObject previousStore;
		try
		{
			previousStore = new JSONObject((String) AppContext.getInstance().getPreference("FMAccountPersistentStore"));
		}
		catch (Exception e)
		{
			previousStore = new JSONObject();
		}
     	
		String accountKey;
 		JSONObject accountOld;
 		Iterator<String> iter = accounts.keys();
		while (iter.hasNext())
 		{
		    try
		    {
				accountKey = (String) iter.next();
				accountOld = accounts.getJSONObject(accountKey);
				if (!accountOld.getBoolean("modified"))
				{
					accounts_save.put(accountKey, accountOld);
				}
				else if (previousStore.optJSONObject(accountKey) != null)
				{
					accounts_save.put(accountKey, previousStore.optJSONObject(accountKey));
				}
			} 
		    catch (Exception je)
			{
 				log.info("Error while saving FM accounts.", LogFactory.CATEGORY_GENERAL + LogFactory.CATEGORY_CLOUD);
   			}
 		}
        
        String accounts_string = accounts_save.toString();
        AppContext.getInstance().setPreference("FMAccountPersistentStore", accounts_string);
         	
	}
	
	/**
	 * Commits an operation (create account, set an account string value or
	 * remove an account string value) done on an account to the persistent storage.
	 * @param id The ID of the account as a long integer.
	 */
	public void commitAccount(long id)
	{
		try
		{
			JSONObject acc = accounts.getJSONObject(Long.toString(id));
			// Clearing the flag first is what lets saveAccounts include this account. An unknown
			// id throws, is logged, and nothing is saved.
			acc.put("modified", false);
			saveAccounts();
		}
		catch (Exception je)
		{
 			log.info("Can't commit FM account: " + id, je, LogFactory.CATEGORY_GENERAL + LogFactory.CATEGORY_CLOUD);
  		}
	}	

	/**
	 * In this method the internal structures are prepared for a new account. 
	 * The JSON description of the account is filled during the subsequent calls
	 *  of setAccountStringValue(long id, String, String)
	 * @param id The id of the account that is being created
	 */
	public void createAccount(long id)
	{
		try
		{
			// A new account starts as modified, so it is neither listed nor saved until
			// commitAccount. An existing entry with the same id is replaced.
			JSONObject nacc = new JSONObject();
			nacc.put("modified", true);
			accounts.put(Long.toString(id), nacc);
		} 		
		catch (Exception je)
		{
   			log.info("Can't create new FM account: " + id, je, LogFactory.CATEGORY_GENERAL + LogFactory.CATEGORY_CLOUD);
 		}
	}
	
	/**
	 * Returns the requested value of an account as a string.
	 * @param id The ID of account whose property is being asked
	 * @param key The member of the account that is being asked by name
	 * @return The value of the member; on error null for the password, an empty string otherwise
	 */
	public String getAccountStringValue(long id, String key)
	{
		String ret = null;
		try
		{
			JSONObject acc = accounts.getJSONObject(Long.toString(id));
			ret = acc.getString(key);
		}
		catch (Exception je)
		{
 			log.info("Can't get value from FM account: " + id + "  key=" + key,
 					LogFactory.CATEGORY_GENERAL + LogFactory.CATEGORY_CLOUD);
 			// A missing account or key gives null for "password" (in any letter case) and "" for
 			// every other key.
 			if (key.equalsIgnoreCase("password")) { ret = null;	}
 			else								  { ret = "";	}
		}
		return ret;
	}
	
	/**
	 * To be called after calling getNumberOfAccountsAndFetchIDs() 
	 * to get the ID of each account one by one
	 * @param i The index of the fetched account
	 * @return The ID of the account at the given index
	 */
	public long getFetchedAccountID(int i)
	{
		// Valid only after getNumberOfAccountsAndFetchIDs, with i below the count it returned. The
		// list is not refreshed here.
		return fetchedAccountIds.get(i);
	}

	/**
	 * Returns the number of unmodified accounts 
	 * and fetches the IDs of those accounts
	 * @return The number of accounts
	 */
	public int getNumberOfAccountsAndFetchIDs()
	{
		String accountKey;
		JSONObject accountValues;
		// The list is rebuilt on every call and holds only unmodified accounts. A key that is not
		// a decimal number makes Long.valueOf throw, and that entry is skipped.
		fetchedAccountIds = new Vector<Long>();
 		Iterator<String> iter = accounts.keys();
		while (iter.hasNext())
 		{
		    try
		    {
				accountKey = (String) iter.next();
				accountValues = accounts.getJSONObject(accountKey);
				if (!accountValues.getBoolean("modified"))
				{
					fetchedAccountIds.add(Long.valueOf(accountKey));					
				}
			}
		    catch (Exception je)		    
			{
		    	log.info("Error while fetching FM account IDs.", LogFactory.CATEGORY_GENERAL + LogFactory.CATEGORY_CLOUD);
			}
 		}
		return fetchedAccountIds.size(); 	
	}

	/**
	 * Removes an account from persistent storage.
	 * @param id The ID of the account that is asked to be removed
	 */
	public void removeAccount(long id)
	{
		try
		{
			// The store is then rewritten from memory, so the removal is persisted immediately.
			accounts.remove(Long.toString(id));
			saveAccounts();
		}
		catch (Exception je)
		{
 			log.info("Can't remove FM account: " + id, je, LogFactory.CATEGORY_GENERAL + LogFactory.CATEGORY_CLOUD);
 		}
	}
	
	/**
	 * Removes a member of an account and marks the account as modified.
	 * @param id The ID of the account
	 * @param key The identifier of the member to be removed
	 * @return false if the account was not found, true otherwise
	 */
	public boolean removeAccountStringValue(long id, String key)
	{
		boolean ret = true;
		try
		{
			JSONObject acc = accounts.optJSONObject(Long.toString(id));
			if (acc == null) 
			{ 
				ret = false; 
			}
			else
			{
				// The account is marked modified only when the key was actually present.
				if (acc.remove(key) != null) { acc.put("modified", true); }
			}
 		}
		catch (Exception je)
		{
			log.info("Can't remove value from FM account: " + id, je, LogFactory.CATEGORY_GENERAL + LogFactory.CATEGORY_CLOUD);
 		}
		return ret;
	}
	
	/**
	 * Rolls back an operation (create account, set an account string value or remove 
	 * an account string value) done on an account by reloading it from the persistent store.
	 * @param id The ID of the account on which the modification resides
	 */
	public void rollbackAccount(long id)
	{
		try
		{
            String accids = Long.toString(id);
       	 	// The persisted copy is re-read, so the in-memory account returns to its last
       	 	// committed state. saveAccounts afterwards still leaves out other accounts that are
       	 	// modified.
       	 	JSONObject persisted_accounts = new JSONObject((String) AppContext.getInstance().getPreference("FMAccountPersistentStore"));
       	 	JSONObject accvals = persisted_accounts.optJSONObject(accids);
            if (accvals != null)
            {
            	accounts.put(accids, accvals);
            }
            else
            {
            	accounts.remove(accids);
            }
            saveAccounts();
		}
		catch (Exception je)
		{
 			log.info("Can't roll back FM account: " + id, je, LogFactory.CATEGORY_GENERAL + LogFactory.CATEGORY_CLOUD);
  		}
	}
	
	/**
	 * Sets a particular account's member and marks the account as modified.
	 * @param id The ID of the account
	 * @param key The member to be set
	 * @param value The actual data to be set for that member
	 * @return true if successful, false otherwise
	 */
	public boolean setAccountStringValue(long id, String key, String value)
	{
		boolean ret = true;
		try
		{
			JSONObject acc = accounts.getJSONObject(Long.toString(id));
			// Marking the account modified hides it from getNumberOfAccountsAndFetchIDs and from
			// saves until commitAccount or rollbackAccount. An unknown id returns false.
			acc.put(key, value);
			acc.put("modified", true);
		} 		
		catch (Exception je)
		{
			log.info("Can't set value to FM account: " + id, je, LogFactory.CATEGORY_GENERAL + LogFactory.CATEGORY_CLOUD);
  			ret = false;
		}
		return ret;
	}
}
