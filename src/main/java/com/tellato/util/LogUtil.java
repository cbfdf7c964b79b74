/*
 * Static wrappers over android.util.Log that log everything under one shared tag and put the
 * caller's tag into the message text.
 */
package com.tellato.util;

import android.util.Log;

public class LogUtil {
	/**
	 * Shared by every call; setTAG replaces it for all later calls.
	 */
	private static String mTag = "ZdxUtil";
	
	public static void setTAG(String tag){
		mTag = tag;
	}
	public static void i(String tag, String msg) {
		Log.i(mTag, tag + " : " + msg);
	}

	public static void e(String tag, String msg) {
		Log.e(mTag, tag + " : " + msg);
	}

	public static void e(String tag, String msg, Throwable e) {
		// Unlike the other methods, this one ignores the tag argument and logs msg without a
		// prefix.
		Log.e(mTag, msg, e);
	}

	public static void w(String tag, String msg) {
		Log.w(mTag, tag + " : " + msg);
	}

	public static void d(String tag, String msg) {
		Log.d(mTag, tag + " : " + msg);
	}
}
