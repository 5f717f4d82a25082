/*
 * init must run before any crash. It keeps the application context and installs this object once
 * as the default handler, remembering the previous handler. On an uncaught exception it stores the
 * stack trace in the "crash" preferences, keyed by the current time in milliseconds, logs it, and
 * passes the exception on to the previous handler.
 */
package com.solvonex.jiajumap.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import android.content.Context;

/**
 * Records an uncaught exception in the "crash" preferences, then hands it on to the handler that
 * was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context.getApplicationContext();
		// Without this check, a second init would save this handler as its own previous handler,
		// and uncaughtException would then call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		mContext.getSharedPreferences("crash", Context.MODE_PRIVATE).edit()
				.putString(String.valueOf(System.currentTimeMillis()), trace.toString()).commit();
		Logger.e("CrashHandler", trace.toString());
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
