/*
 * Holds one cloud account's settings and login state as a serializable value. The constructor
 * derives a numeric type id from the account type string; every other member is a plain accessor.
 * The password is not a constructor argument, so it stays null until setPassword is called.
 */
package com.mivilin.ignition.android.model;

import java.io.Serializable;

/**
 * Class that represents a Cloud Account
 *
 */
public class FMAccount implements Serializable {

	private int accountId;
	private int typeId;
	private String accountType;
	private String description;
	private String url;
	private String username;
	/**
	 * Not filled by the constructor, so getPassword returns null until setPassword has run.
	 */
	private String password;
	private boolean passwordRemember;
	private boolean passwordSaved;
	private boolean panelOpen;
	private boolean loginCancelled;
	private long version;
	private boolean markedForDelete;
	private boolean shouldBePersisted;

	/**
	 * resolveTypeId returns these two named ids for "amazon" and "box" types; ids 0 to 4 are
	 * returned as literals.
	 */
	public static final int CLOUD_AMAZONCLOUDDRIVE = 5;
	public static final int CLOUD_BOXNET           = 6;

	public FMAccount(int accountId, String accountType, String description,
					String username, boolean passwordRemember,
					boolean passwordSaved, boolean panelOpen,
					boolean loginCancelled, long version, boolean markedForDelete, boolean shouldBePersisted, String url) {
		this.accountId          = accountId;
		this.accountType        = accountType;
		// Derived once from accountType here; it is -1 when accountType is null or matches none of
		// the known substrings.
		this.typeId             = resolveTypeId(accountType);
		this.description        = description;
		this.username           = username;
		this.passwordRemember   = passwordRemember;
		this.passwordSaved      = passwordSaved;
		this.panelOpen          = panelOpen;
		this.loginCancelled     = loginCancelled;
		this.version            = version;
		this.markedForDelete    = markedForDelete;
		this.shouldBePersisted  = shouldBePersisted;
		this.url                = url;
	}

	public int getID() {
		return accountId;
	}

	public String getType() {
		return accountType;
	}

	/**
	 * Overrides the derived id. getType still returns the original string, so the two can disagree
	 * afterwards.
	 */
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public int getTypeId() {
		return typeId;
	}

	public String getDescription() {
		return description;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isPasswordSaved() {
		return passwordSaved;
	}

	public boolean isPasswordRemember() {
		return passwordRemember;
	}

	public void setPasswordRemember(boolean passwordRemember) {
		this.passwordRemember = passwordRemember;
	}

	public boolean isPanelOpen() {
		return panelOpen;
	}

	public boolean isLoginCancelled() {
		return loginCancelled;
	}

	public long getVersion() {
		return version;
	}

	public boolean isMarkedForDelete() {
		return markedForDelete;
	}

	public boolean isShouldBePersisted() {
		return shouldBePersisted;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Matches lowercase substrings in a fixed order, and the first hit wins. For example,
	 * "Dropbox" becomes "dropbox" and yields 2 before the "box" test is reached. "BoxNet" yields
	 * CLOUD_BOXNET, and "SkyDrive" yields 4.
	 */
	private int resolveTypeId(String accountType) {
		int typeId = -1;
		
		if (accountType != null) {
			accountType = accountType.toLowerCase();
			
			if (accountType.contains("webdav") || accountType.contains(
				"fmhttpcloudaccount")) {
				typeId = 0;
			}
			else if (accountType.contains("cubby")) {
				typeId = 1;
			}
			else if (accountType.contains("dropbox")) {
				typeId = 2;
			}
			else if (accountType.contains("google")) {
				typeId = 3;
			}
			else if (accountType.contains("sky")) {
				typeId = 4;
			}
			else if (accountType.contains("amazon")) {
				typeId = CLOUD_AMAZONCLOUDDRIVE;
			}
			else if (accountType.contains("box")) {
				typeId = CLOUD_BOXNET;
			}
		}
		
		return typeId;
	}

	public String getUrl() {
		return url;
	}
}
