/*
 * Each add opens the app-private file in append mode, writes the text and a newline as UTF-8, and
 * closes the file again, so every event becomes one line. The lock on the instance keeps lines
 * from two threads that share it apart.
 */
package com.braroto.messagespyremover;

import android.content.Context;

import java.io.FileOutputStream;

/**
 * Appends each event text to the app's private file "events.log". The scan thread adds to it too.
 */
public class EventLog {

	static final String FILE_NAME = "events.log";

	private final Context context;

	public EventLog(Context context) {
		this.context = context.getApplicationContext();
	}

	public synchronized void add(String text) {
		try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_APPEND)) {
			out.write((text + "\n").getBytes("UTF-8"));
		} catch (Exception ex) {
			// The log is a record only. A failed write does not stop the check.
		}
	}
}
