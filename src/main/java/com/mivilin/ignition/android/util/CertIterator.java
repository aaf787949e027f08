/*
 * Reads a raw resource as characters, keeping the reader, a text buffer and position and length
 * counters. open, which the constructor runs, closes any earlier reader and starts again from the
 * beginning with empty state.
 */
package com.mivilin.ignition.android.util;

import java.io.IOException;
import java.io.InputStreamReader;

import app.controller.MainController;

public class CertIterator {
	private static FileLogger.TagLogger LOG = FileLogger.createTagLogger("CertIterator");

	int resourceId;
	InputStreamReader reader = null;
	StringBuffer buffer = null;
	int position = 0;
	int length = 0;

	/**
	 * 128*1024 = 131072 chars, allocated once per instance and kept across open calls.
	 */
	final char[] charBuffer = new char[128*1024];

	public CertIterator(int resourceId) {
		this.resourceId = resourceId;
		open();
	}

	public void open() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				// previous reader could not be closed; continue with a new one
			}
		}
		reader = new InputStreamReader(MainController.getInstance().getContext().getResources().openRawResource(resourceId));
		buffer = new StringBuffer("");
		position = 0;
		length = 0;
	}
}
