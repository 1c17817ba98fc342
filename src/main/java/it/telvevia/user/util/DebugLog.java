package it.telvevia.user.util;

import android.util.Log;

/**
 * Logs under the tag of the calling class, with the calling method and line in front of the
 * message.
 */
public class DebugLog {

	private static final int CALLER = 4;

	private static String tag() {
		StackTraceElement caller = Thread.currentThread().getStackTrace()[CALLER];
		String className = caller.getClassName();
		return className.substring(className.lastIndexOf('.') + 1);
	}

	private static String message(String message) {
		StackTraceElement caller = Thread.currentThread().getStackTrace()[CALLER];
		return "[" + caller.getMethodName() + ":" + caller.getLineNumber() + "] " + message;
	}

	public static void d(String message) {
		Log.d(tag(), message(message));
	}

	public static void i(String message) {
		Log.i(tag(), message(message));
	}

	public static void w(String message) {
		Log.w(tag(), message(message));
	}

	public static void e(String message) {
		Log.e(tag(), message(message));
	}
}
