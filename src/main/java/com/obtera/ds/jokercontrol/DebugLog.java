package com.obtera.ds.jokercontrol;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Console log of the Joker control screen: one timestamped line per entry, appended to a file in
 * the app's external files directory.
 */
public class DebugLog {

	static final String LOG_FILE_NAME = "joker_control_console.txt";

	/**
	 * Path of the console log file, or null while no JokerControlActivity is running.
	 */
	public static String getLogFilePath() {
		// The activity serves as the Context, so with no activity running nothing is logged.
		Context context = JokerControlActivity.instance;
		if (context == null) {
			return null;
		}

		return new File(context.getExternalFilesDir(null), LOG_FILE_NAME).getAbsolutePath();
	}

	/**
	 * Time of day for console lines, for example "14:05:09.127".
	 */
	public static String getTimestamp() {
		// Each call makes a new SimpleDateFormat, because that class is not thread-safe.
		return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
	}

	/**
	 * Date and time, for example "2024-03-01 14:05:09".
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * Appends one line with the date and time in front. IO errors are swallowed.
	 */
	public static void writeLine(String line) {
		String path = getLogFilePath();
		if (path == null) {
			return;
		}

		FileWriter writer = null;
		try {
			// true appends; the first write creates the file.
			writer = new FileWriter(path, true);
			// The time appears twice: without and with milliseconds.
			writer.write(getCurrentDate() + " " + getTimestamp() + ": " + line + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					// Closed in finally so the file is released even when write throws.
					writer.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
