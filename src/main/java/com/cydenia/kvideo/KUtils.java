/*
 * Debug logging through android.util.Log, switched by one constant.
 */
package com.cydenia.kvideo;

import android.util.Log;

public class KUtils {
	/**
	 * A compile-time constant, so with true every call logs; with false the calls do nothing.
	 */
	private static final boolean DEBUG = true;

	/** Logs msg at the given android.util.Log level when debugging is on. */
	public static void KVIDEO_DEBUG(int level, String tag, String msg) {
		if (DEBUG)
			Log.println(level, tag, msg);
	}
}
