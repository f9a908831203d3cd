/*
 * Holds the log level switches that calling code tests before logging, and sends messages to the
 * Android log under one tag, each prefixed with the calling class's simple name. init must run
 * before the switches mean anything, because they all start false. logFile appends a timestamped
 * line to App.mLogFile through FileData.
 */
package com.solvinex.android.sleepnowtrial;

import android.content.Context;

/**
 * Stores log configuration and can log file
 * 
 */
class Log {

	public static final String DEFAULT_VERBOSITY = "4";

	public static final String LOGTAG = "SleepNowTrial"; 
	
	public static boolean _VERBOSE = false;
	public static boolean _DEBUG = false;
	public static boolean _INFO = false;
	public static boolean _WARN = false;
	public static boolean _ERROR = false;
	
	public static void init(Context context) {
		_VERBOSE = false;
		_DEBUG = false;
		_INFO = false;
		_WARN = false;
		_ERROR = false;
		int verbose = Preferences.getPrefVerbosity(context);
		// Each case turns on its level and every level above it: 2 enables verbose to warn, 4
		// enables info and warn, 5 only warn, 6 none, and any other value debug to warn. Errors
		// are on in all cases.
		switch(verbose) {
			case 2: 
				_VERBOSE = true;
				//$FALL-THROUGH$
			default: 
				_DEBUG = true;
				//$FALL-THROUGH$
			case 4: 
				_INFO = true;
				//$FALL-THROUGH$
			case 5:
				_WARN = true;
				break;
			case 6: 
				break;
		}
		_ERROR = true;
	}
	
	static void v(Class<?> classs, String log) {
		android.util.Log.v(LOGTAG, classs.getSimpleName()+": "+log);
	}
	static void d(Class<?> classs, String log) {
		android.util.Log.d(LOGTAG, classs.getSimpleName()+": "+log);
	}
	static void i(Class<?> classs, String log) {
		android.util.Log.i(LOGTAG, classs.getSimpleName()+": "+log);
	}
	static void w(Class<?> classs, String log) {
		android.util.Log.w(LOGTAG, classs.getSimpleName()+": "+log);
	}
	static void e(Class<?> classs, String log, Throwable tr) {
		android.util.Log.e(LOGTAG, classs.getSimpleName()+": "+log, tr);
	}
	static void logFile(Class<?> classs, String log) {
		FileData.writeToFile(App.mLogFile, Util.getLogMilliTimeStr(System.currentTimeMillis())+" "+classs.getSimpleName()+": "+log+"\n", true);
	}
}
