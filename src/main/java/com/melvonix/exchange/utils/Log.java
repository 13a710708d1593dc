/*
 * Wraps android.util.Log: debug and info output is written only when isLog is true, while warnings
 * and errors are always written. The single-argument d uses a fixed tag.
 */
package com.melvonix.exchange.utils;

public class Log {
	/**
	 * Static and shared process-wide; it gates only the d and i methods.
	 */
	public static boolean isLog = false;

	public static void d(String str) {
		if (isLog)
			android.util.Log.d("1n--------->", str);
	}

	public static void d(String key, String str) {
		if (isLog)
			android.util.Log.d(key, str);
	}
	
	public static void d(String key, Throwable e) {
		if (isLog) {
			android.util.Log.d(key, e.getMessage(), e);
		}
	}

	public static void i(String key, String str) {
		if (isLog)
			android.util.Log.i(key, str);
	}
	
	public static void i(String key, Throwable e) {
		if (isLog) {
			android.util.Log.i(key, e.getMessage(), e);
		}
	}

	public static void w(String key, String str) {
		android.util.Log.w(key, str);
	}

	public static void w(String key, Throwable e) {
		android.util.Log.w(key, e.getMessage(), e);
	}

	public static void e(String key, String str) {
		android.util.Log.e(key, str);
	}

	public static void e(String key, Throwable e) {
		android.util.Log.e(key, e.getMessage(), e);
	}
}
