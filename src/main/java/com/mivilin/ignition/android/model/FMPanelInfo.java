package com.mivilin.ignition.android.model;

/**
 * Holds the connection state of a file manager panel.
 */
public class FMPanelInfo
{
	/**
	 * Indicates if the panel is connected.
	 */
	private boolean connected = false;

	/**
	 * @return True if the panel is connected, False otherwise.
	 */
	public boolean isConnected()
	{
		// This is false until setConnected(true) is called.
		return connected;
	}

	/**
	 * Set the connected flag for the panel.
	 * @param connected Pass True if the panel is connected, otherwise False.
	 */
	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}	
}
