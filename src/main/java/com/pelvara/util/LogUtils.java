/*
 * Passes messages to android.util.Log only when one static threshold, shared by all callers,
 * allows their level. The one-argument overloads log under a fixed tag, and the two-argument ones
 * log under the caller's tag.
 */
package com.pelvara.util;

import android.util.Log;

/**
 * A message is logged only when LEVEL is at or below its level; the default, DEBUG, lets debug and
 * higher through.
 */
public class LogUtils {

	private static final int VERBOSE = 1;
	private static final int DEBUG = 2;
	private static final int INFO = 3;
	private static final int WARN = 4;
	private static final int ERROR = 5;
	private static final int NOTHING = 6;
	private static final String tag = "kktc";
	private static int LEVEL = DEBUG; // Log level
	
	/**
	 * Picks only DEBUG or ERROR, so after a false argument only e() output appears.
	 */
	public static void setLogLevel(final boolean isDebug){
		if(isDebug){
			LEVEL = LogUtils.DEBUG;
		}
		else LEVEL = LogUtils.ERROR;
	}
	
	public static void v(String msg){
		if(LEVEL <= VERBOSE) Log.v(tag, msg);
	}
	/**
	 * The tag parameter hides the static field, so the caller's tag is used.
	 */
	public static void v(String tag, String msg){
		if(LEVEL <= VERBOSE) Log.v(tag, msg);
	}
	
	public static void d(String msg){
		if(LEVEL <= DEBUG) Log.d(tag, msg);
	}
	public static void d(String tag, String msg){
		if(LEVEL <= DEBUG) Log.d(tag, msg);
	}
	
	public static void i(String msg){
		if(LEVEL <= INFO) Log.i(tag, msg);
	}
	public static void i(String tag, String msg){
		if(LEVEL <= INFO) Log.i(tag, msg);
	}
	
	public static void w(String msg){
		if(LEVEL <= WARN) Log.w(tag, msg);
	}
	public static void w(String tag, String msg){
		if(LEVEL <= WARN) Log.w(tag, msg);
	}
	
	public static void e(String msg){
		if(LEVEL <= ERROR) Log.e(tag, msg);
	}
	public static void e(String tag, String msg){
		if(LEVEL <= ERROR) Log.e(tag, msg);
	}
}
