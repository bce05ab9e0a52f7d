/*
 * Static logger that sends every message to android.util.Log and, when enabled, also appends a
 * line to a file. File output depends on three static fields set outside this class: the enable
 * flag, a minimum level and the file path. Each file line holds a timestamp, a tab, the level
 * letter with the tag, a tab, the message and CRLF.
 */
package com.dordador.autoproxy;

import android.annotation.SuppressLint;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Log {
	/**
	 * False until it is set or an instance is constructed; the constructor turns it on for all
	 * callers.
	 */
	public static boolean logEnabled;
	/**
	 * Compared with the android.util.Log level constants. The default of 0 lets every level
	 * through; set to WARN, a call to i() still reaches logcat but skips the file.
	 */
	public static int logLevel;
	public static String logFileName;

	public Log() {
		logEnabled = true;
	}

	public static void v(String TAG, String message) {
		writeToFile(TAG, message, android.util.Log.VERBOSE);
		android.util.Log.v(TAG, message);
	}

	public static void d(String TAG, String message) {
		writeToFile(TAG, message, android.util.Log.DEBUG);
		android.util.Log.d(TAG, message);
	}

	public static void i(String TAG, String message) {
		writeToFile(TAG, message, android.util.Log.INFO);
		android.util.Log.i(TAG, message);
	}

	public static void w(String TAG, String message) {
		writeToFile(TAG, message, android.util.Log.WARN);
		android.util.Log.w(TAG, message);
	}

	public static void e(String TAG, String message) {
		writeToFile(TAG, message, android.util.Log.ERROR);
		android.util.Log.e(TAG, message);
	}

	@SuppressLint("SimpleDateFormat")
	private static void writeToFile(String TAG, String message, int messageLevel) {
		// An unset or empty path turns off file output no matter what the flag says.
		if (messageLevel < logLevel || !logEnabled || logFileName == null || logFileName.equals("")) {
			return;
		}
		// Day/month/year and 24-hour time, in the device's default time zone.
		DateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Any level outside the five known ones is written as 'V'.
		char logLevelChar = 'V';
		switch (messageLevel) {
		case android.util.Log.VERBOSE:
			logLevelChar = 'V';
			break;
		case android.util.Log.DEBUG:
			logLevelChar = 'D';
			break;
		case android.util.Log.INFO:
			logLevelChar = 'I';
			break;
		case android.util.Log.WARN:
			logLevelChar = 'W';
			break;
		case android.util.Log.ERROR:
			logLevelChar = 'E';
			break;
		}
		try {
			// Opened in append mode and closed on every call, so no file handle is held between
			// messages. On an IOException the line is missing from the file, but the caller still
			// sends it to logcat afterwards.
			PrintWriter out = new PrintWriter(new FileWriter(logFileName,true));
			out.write(dateformat.format(Calendar.getInstance().getTime()));
			out.write("\t");
			out.write(logLevelChar + "/" + TAG);
			out.write("\t");
			out.write(message);
			out.write("\r\n");
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
