package com.mivilin.ignition.android.nativeif;

import com.mivilin.ignition.android.AppContext;
import com.mivilin.ignition.android.logging.Logging;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native accounts callback implementation.
 * 
 */
public class FMCloudAccountsCallbacks {
    
    private static final Logging.Logger      log             = Logging.getLogger(
            "FMCloudAccountsNativeCallbacks");
    
    private Vector<Long>    fetchedIds;
    /**
     * This is the in-memory working copy. Keys are account IDs as decimal strings, and each value
     * is an object with a "modified" flag. Only entries whose flag is false are ever written to
     * the persistent store.
     */
    private JSONObject      accounts;
    
    /**
     * Starts from the stored setting. Throws JSONException if that string is not a valid JSON
     * object.
     */
    public FMCloudAccountsCallbacks() throws JSONException {
        accounts = new JSONObject((String)AppContext.getController().getSetting("FMAccountPersistentStore"));
    }
    
    /**
     * Fetches the IDs of the committed accounts from
     * the persistent storage, and saves these IDs into the
     * fetchedIds vector. The IDs are supplied one
     * by one by the getFetchedAccountID(int idx) method.
     * 
     * @return The number of accounts
     */
    public int getNumberOfAccountsAndFetchIDs() {
        int numberOfAccounts = 0;
        // The ID list is replaced on every call, so getFetchedAccountID always indexes the latest
        // snapshot.
        fetchedIds = new Vector<Long>();
        for (Iterator it = accounts.keys(); it.hasNext();) {
            try {
                String accountId = (String)it.next();
                JSONObject account = accounts.getJSONObject(accountId);
                // getBoolean throws if "modified" is missing or not a boolean, and Long.valueOf
                // throws for a non-numeric key. Such entries are logged and skipped, so they are
                // neither counted nor fetched.
                final boolean modified = account.getBoolean("modified");
                if (!modified) {
                    fetchedIds.add(Long.valueOf(accountId));
                }
            } catch (Exception e) {
                log.error(
                    "Error while fetching FM account IDs.",
                    Logging.STORAGE + Logging.FILE_MANAGER);
            }
        }
        
        numberOfAccounts = fetchedIds.size();
        
        return numberOfAccounts;
    }
    
    /**
     * Returns the ID of the <b>idx.</b>
     * cloud account. <b>No range validation</b> is performed
     * on the "idx" input paramter.
     * 
     * @param idx The index of the account ID to return.
     */
    public long getFetchedAccountID(final int idx) { 
        // Throws NullPointerException if getNumberOfAccountsAndFetchIDs has not run yet. Throws
        // ArrayIndexOutOfBoundsException for an idx outside 0..count-1.
        return fetchedIds.get(idx).longValue(); 
    }

    /**
     * Called when a new FM account is created.
     * 
     * @param accountID The ID of the newly created account
     */
    public void createAccount(final long accountID) {
        try {
            JSONObject account = new JSONObject();
            // A new account starts as modified, so saveAccounts leaves it out until commitAccount
            // clears the flag.
            account.put("modified", true);
            
            // Replaces any existing entry with the same ID.
            accounts.put(Long.toString(accountID), account);
        } catch (Exception e) {
            log.error(
                "Can't create new FM account: " + accountID,
                e,
                Logging.STORAGE + Logging.FILE_MANAGER);
        }
    }
    
    /**
     * Called when an account needs to be committed to
     * the persistent storage.
     * 
     * @param accountID The ID of the account.
     */
    public void commitAccount(final long accountID) {
        try {
            JSONObject account = accounts.getJSONObject(Long.toString(accountID));
            account.put("modified", false);
            // This rewrites the whole store from every unmodified account, not just this one.
            saveAccounts();
        } catch (Exception e) {
            log.error(
                "Can't commit FM account: " + accountID,
                e,
                Logging.STORAGE + Logging.FILE_MANAGER);
        }
    }
    
    /**
     * Called when an account needs to be rollbacked,
     * i.e. changes to be reverted.
     * 
     * @param accountID The account ID.
     */
    public void rollbackAccount(final long accountID) {
        try {
            final String id = Long.toString(accountID);
            // Re-reading the stored setting restores the last committed copy over in-memory edits.
            // An account that was never committed has no stored copy and is dropped.
            JSONObject persistentStore = new JSONObject((String)AppContext.getController().getSetting("FMAccountPersistentStore"));
            JSONObject persitedAccount = persistentStore.optJSONObject(id);
            if (persitedAccount != null) {
                accounts.put(id, persitedAccount);
            } else {
                accounts.remove(id);
            }
            saveAccounts();
        } catch (Exception e) {
            log.error(
                "Can't roll back FM account: " + accountID,
                e,
                Logging.STORAGE + Logging.FILE_MANAGER);
        }
    }
    
    /**
     * Called when an account needs to be removed from the persistent storage
     * 
     * @param accountID The account ID.
     */
    public void removeAccount(final long accountID) {
        try {
            // Removing an unknown ID changes nothing in memory, but the store is still rewritten.
            accounts.remove(Long.toString(accountID));
            saveAccounts();
        } catch (Exception e) {
            log.error(
                "Can't remove FM account: " + accountID,
                e,
                Logging.STORAGE + Logging.FILE_MANAGER);
        }
    }
    
    /**
     * Saves the accounts to the persistent storage.
     */
    private void saveAccounts() {
        // The store is rebuilt from scratch. An entry still marked modified keeps its previously
        // stored copy, if any; one that fails to read is absent from the written result.
        JSONObject committedAccounts = new JSONObject();
        JSONObject previousStore;
        try {
            previousStore = new JSONObject((String)AppContext.getController().getSetting("FMAccountPersistentStore"));
        } catch (Exception e) {
            previousStore = new JSONObject();
        }
        for (Iterator it = accounts.keys(); it.hasNext();) {
            try {
                final String accountID = (String)it.next();
                JSONObject account = accounts.getJSONObject(accountID);
                if (!account.getBoolean("modified")) {
                    committedAccounts.put(accountID, account);
                } else {
                    JSONObject persisted = previousStore.optJSONObject(accountID);
                    if (persisted != null) {
                        committedAccounts.put(accountID, persisted);
                    }
                }
            } catch (Exception e) {
                log.error(
                    "Error while saving FM accounts.",
                    Logging.STORAGE + Logging.FILE_MANAGER);
            }
        }
        // Overwrites the entire setting, replacing everything previously stored.
        AppContext.getController().putSetting(
            "FMAccountPersistentStore",
            committedAccounts.toString());
    }
    
    /**
     * Called when a string value is selected to be set
     * to the specified account. <b>On success, the function returns</b>
     * <b>true</b>.
     * 
     * @param accountID The ID of the account
     * @param key The name of the key to set
     * @param value The new String value of "key"
     * @return true in case of success, false otherwise
     */
    public boolean setAccountStringValue(
                                        final long accountID, 
                                        final String key, 
                                        final String value) {
        
        boolean success = true;
        
        try {
            // Throws for an unknown ID, which makes the method return false.
            JSONObject account = accounts.getJSONObject(Long.toString(accountID));
            account.put(key, value);
            // While flagged, the in-memory copy is left out of every saveAccounts write. A commit or
            // removal of another account keeps its previously stored copy instead.
            account.put("modified", true);
        } catch (Exception e) {
            log.error(
                "Can't set value to FM account: " + accountID,
                e,
                Logging.STORAGE + Logging.FILE_MANAGER);
            success = false;
        }
        
        return success;
    }
    
    /**
     * Returns the value of the
     * requested "key" for the account with "accountID". <br><br>
     * <b>When not found, returns null for the key "password",</b><br>
     * <b>an empty string otherwise.</b>
     * 
     * @param accountID The ID of the account
     * @param key The key of the value to return
     * @return The value to the "key".
     */
    public String getAccountStringValue(final long accountID, final String key) {
        String ret = "";
        try {
            JSONObject account = accounts.getJSONObject(Long.toString(accountID));
            // A missing account or key leaves ret as the empty string.
            ret = account.getString(key);
        } catch (Exception e) {
            log.error(
                "Can't get value from FM account: " +
                accountID +
                "  key=" +
                key,
                Logging.STORAGE + Logging.FILE_MANAGER);
            // The key comparison ignores case, so "Password" also yields null.
            if (key.equalsIgnoreCase("password")) {
                ret = null;
            }
        }
        return ret;
    }
    
	public boolean removeAccountStringValue(final long accountID,
			final String key) {
		boolean success = true;

		try {
			JSONObject account = accounts.getJSONObject(Long
					.toString(accountID));
			if (account != null) {
				// The flag is set only if the key was actually present. Removing an absent key
				// leaves a committed account committed.
				if (account.remove(key) != null) {
					account.put("modified", true);
				}
			} else {
				success = false;
			}
		} catch (Exception e) {
            log.error(
                "Can't remove value from FM account: " + accountID,
                e,
                Logging.STORAGE + Logging.FILE_MANAGER);
			success = false;
		}

		return success;
	}
}
