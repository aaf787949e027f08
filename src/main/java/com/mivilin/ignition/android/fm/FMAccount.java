package com.mivilin.ignition.android.fm;

import java.io.Serializable;

/**
 * FM cloud account model. Holds the description of the account, whether the
 * password is remembered or saved, the login panel status of the account and
 * whether the account is marked for deletion or should be persisted.
 */
public class FMAccount implements Serializable
{

	/**
	 * Amazon Cloud Drive account type id.
	 */
	public static final int CLOUD_AMAZONCLOUDDRIVE = 5;
	/**
	 * Box.net account type id.
	 */
	public static final int CLOUD_BOXNET = 6;
	
	/**
	 * Internal identifier.
	 */
	private int id;
	/**
	 * Type string for the account.
	 */
	private String type = null;
	/**
	 * The account type number resolved from the type string.
	 */
	private int typeId;
	/**
	 * A friendly description to show on the UI.
	 */
	private String description = null;
	/**
	 * The username of the account.
	 */
	private String username = null;
	/**
	 * The password of the account.
	 */
	private String password = null;
	/**
	 * If the password should be persisted.
	 */
	private boolean passwordRemember = false;
	/**
	 * If the password was persisted.
	 */
	private boolean passwordSaved = false;
	/**
	 * If the login panel is opened.
	 */
	private boolean panelOpen = false;
	/**
	 * If the login was cancelled.
	 */
	private boolean loginCancelled = false;
	/**
	 * The version of the model object.
	 */
	private long version;
	/**
	 * If the model is marked for deletion.
	 */
	private boolean markedForDelete;
	/**
	 * If the model data should be persisted.
	 */
	private boolean shouldBePersisted;
	/**
	 * Cloud service URL.
	 */
	private String url = null;
	
	/**
	 * FM account model constructor.
	 * @param id Internal identifier.
	 * @param type Type string for the account.
	 * @param description A friendly description to show on the UI.
	 * @param username The username of the account.
	 * @param passwordRemember If the password should be persisted.
	 * @param passwordSaved If the password was persisted.
	 * @param panelOpen If the login panel is opened.
	 * @param loginCancelled If the login was cancelled.
	 * @param version The version of the model object.
	 * @param markedForDelete If the model is marked for deletion.
	 * @param shouldBePersisted If the model data should be persisted.
	 * @param url Cloud service URL.
	 */
	public FMAccount(int id, String type, String description, String username,
			boolean passwordRemember, boolean passwordSaved, boolean panelOpen,
			boolean loginCancelled, long version, boolean markedForDelete,
			boolean shouldBePersisted, String url)
	{
		super();
		this.id = id;
		this.type = type;
		// typeId is resolved once, here, from the type string. Later calls to setTypeId change
		// only typeId and never re-read type, so the two can disagree.
		this.typeId = resolveTypeId(type);
		this.description = description;
		this.username = username;
		this.passwordRemember = passwordRemember;
		this.passwordSaved = passwordSaved;
		this.panelOpen = panelOpen;
		this.loginCancelled = loginCancelled;
		this.version = version;
		this.markedForDelete = markedForDelete;
		this.shouldBePersisted = shouldBePersisted;
		this.url = url;
	}
	
	/**
	 * Looking for the type label to find the matching type id.
	 * 0: WebDAV, 1: Cubby, 2: Dropbox, 3: Google, 4: SkyDrive, 5: Amazon, 6: Box.
	 * @param typeLabel The type label.
	 * @return The matching type id, if none found then -1.
	 */
	private int resolveTypeId(String typeLabel)
	{
		// The result stays -1 for a null label or a label that matches none of the keywords below.
		int result = -1;
		if (typeLabel != null)
		{
			// Matching is by substring, and the first test that matches wins, so the order of the
			// tests matters. For example, "BoxNetAccount" lowercases to "boxnetaccount" and only
			// the "box" test matches, giving 6. A label containing both "sky" and "box" gives 4.
			String t = typeLabel.toLowerCase();
			// A label containing "fmhttpcloudaccount" is also treated as WebDAV (0).
			if (t.contains("webdav") || t.contains("fmhttpcloudaccount"))
			{
				result = 0;
			}
			else if (t.contains("cubby"))
			{
				result = 1;
			}
			else if (t.contains("dropbox"))
			{
				result = 2;
			}
			else if (t.contains("google"))
			{
				result = 3;
			}
			else if (t.contains("sky"))
			{
				result = 4;
			}
			else if (t.contains("amazon"))
			{
				result = CLOUD_AMAZONCLOUDDRIVE;
			}
			else if (t.contains("box"))
			{
				result = CLOUD_BOXNET;
			}
		}
		return result;
	}

	/**
	 * @return the id
	 */
	public int getID()
	{
		return id;
	}


	/**
	 * @return the type
	 */
	public String getType()
	{
		return type;
	}
	
	/**
	 * @return the typeId
	 */
	public int getTypeId()
	{
		return typeId;
	}
	
	/**
	 * @param typeId the typeId to set
	 */
	public void setTypeId(int typeId)
	{
		// This does not update the type string.
		this.typeId = typeId;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @return the username
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * @return the password
	 */
	public String getPassword()
	{
		// The constructor never sets the password, so this returns null until setPassword is
		// called.
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}	

	/**
	 * @return the passwordRemember
	 */
	public boolean isPasswordRemember()
	{
		return passwordRemember;
	}

	/**
	 * @return the passwordSaved
	 */
	public boolean isPasswordSaved()
	{
		return passwordSaved;
	}

	/**
	 * @return the panelOpen
	 */
	public boolean isPanelOpen()
	{
		return panelOpen;
	}

	/**
	 * @return the loginCancelled
	 */
	public boolean isLoginCancelled()
	{
		return loginCancelled;
	}

	/**
	 * @return the version
	 */
	public long getVersion()
	{
		return version;
	}
	
	/**
	 * @param username the username to set
	 */
	public void setUsername(String username)
	{
		this.username = username;
	}

	/**
	 * @return the markedForDelete
	 */
	public boolean isMarkedForDelete()
	{
		return markedForDelete;
	}

	/**
	 * @return the shouldBePersisted
	 */
	public boolean isShouldBePersisted()
	{
		return shouldBePersisted;
	}
	
	/**
	 * @return the url
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @param passwordRemember the passwordRemember to set
	 */
	public void setPasswordRemember(boolean passwordRemember)
	{
		this.passwordRemember = passwordRemember;
	}
	
}
