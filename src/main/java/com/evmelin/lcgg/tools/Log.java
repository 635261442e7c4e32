/*
 * Forwards an info message to the Android log only when both the caller's flag and DEBUG are true.
 */
package com.evmelin.lcgg.tools;

public class Log {
	private static boolean DEBUG = true;
	public static void i(String TAG, String string, boolean debug){
		if(!debug) return;
		if(DEBUG)
			android.util.Log.i(TAG,string);
	}
}
