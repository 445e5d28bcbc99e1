/*
 * Passes debug, warning and error messages to android.util.Log; String.valueOf turns a null
 * message into the text null.
 */
package com.cyrano.crossos_android;

import android.util.Log;

/**
 * The log every Cross_Java* class writes to; hands each message on to android.util.Log.
 */
public class Cross_JavaLog
{
	public static void d(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
	}
}
