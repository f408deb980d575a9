/*
 * Thin wrapper over android.util.Log in which only debug output can be switched off.
 */
package jp.torrevia.neptune.utils;

import android.util.Log;

/**
 * ログ出力. Debug output is written only after enableNativeDebugLog(true).
 */
public class NpLog {

	/**
	 * Static, so one enableNativeDebugLog call governs every d() in the process; false until then.
	 */
	private static boolean isDebug = false;

	public static void enableNativeDebugLog(final boolean enable) {
		isDebug = enable;
	}

	public static void d(String tag, String msg) {
		if (isDebug) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
