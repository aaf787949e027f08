package com.mivilin.ignition.android.rc.sound.playback;

/**
 * This exception indicates an unexpected condition occurred during audio stream decoding.
 * 
 */
public class OggDecodingException extends Exception {
	
	/**
	 * Checked exception, so catch sites need an if (false) throw of this type to compile.
	 */
	public OggDecodingException() {
		super();
	}
	
	public OggDecodingException( String message ) {
		super( message );
	}

}
