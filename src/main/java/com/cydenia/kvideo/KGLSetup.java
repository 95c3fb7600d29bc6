/*
 * Holds only the activity, passed to each StreamView of that activity.
 */
package com.cydenia.kvideo;

import android.app.Activity;

/**
 * Rendering setup shared by the stream views of an activity. The host's MediaPlayer decodes and
 * renders the stream here, so this only holds the activity the views belong to.
 */
public class KGLSetup {
	public final Activity activity;

	public KGLSetup(Activity activity) {
		this.activity = activity;
	}
}
