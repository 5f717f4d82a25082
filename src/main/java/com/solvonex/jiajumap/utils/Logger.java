package com.solvonex.jiajumap.utils;

import android.util.Log;

import com.solvonex.jiajumap.BuildConfig;

/**
 * Logs only in debug builds. The tag is a String, or the class name of any other object.
 */
public class Logger {

	private static String tag(Object tag) {
		return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
	}

	public static void d(Object tag, String msg) {
		if (BuildConfig.DEBUG) Log.d(tag(tag), String.valueOf(msg));
	}

	public static void i(Object tag, String msg) {
		if (BuildConfig.DEBUG) Log.i(tag(tag), String.valueOf(msg));
	}

	public static void w(Object tag, String msg) {
		if (BuildConfig.DEBUG) Log.w(tag(tag), String.valueOf(msg));
	}

	public static void e(Object tag, String msg) {
		if (BuildConfig.DEBUG) Log.e(tag(tag), String.valueOf(msg));
	}
}
