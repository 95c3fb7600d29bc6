/*
 * Keeps one static count of started activities across every subclass instance and calls static
 * listeners when that count leaves zero or returns to it. onStart increments and onStop
 * decrements, so the session events depend only on the count and not on which activity is in
 * front. The next activity's onStart runs before the previous activity's onStop, so switching
 * between subclasses never lets the count reach zero.
 */
package com.cydenia.kvideo;

import android.support.v4.app.FragmentActivity;

/**
 * Base activity of the app's screens. A session runs while any of these activities is started:
 * the first start starts it, the last stop stops it, so moving between the app's own activities
 * keeps the session (and the camera search) going.
 */
public class ApplicationSessionFragmentActivity extends FragmentActivity {

	public interface SessionStartedListener {
		public void onSessionStarted();
	}

	public interface SessionStoppedListener {
		public void onSessionStopped();
	}

	/**
	 * Shared by all instances. For example: A starts (1), B starts (2), A stops (1). No stop event
	 * fires, because the count only reaches zero once B stops too.
	 */
	private static int startedCount = 0;
	private static SessionStartedListener sessionStartedListener = null;
	private static SessionStoppedListener sessionStoppedListener = null;

	/**
	 * The listeners are static, so setting one from any activity replaces it for all of them; a
	 * null listener just silences that event.
	 */
	public void setOnSessionStartedListener(SessionStartedListener listener) {
		sessionStartedListener = listener;
	}

	public void setOnSessionStoppedListener(SessionStoppedListener listener) {
		sessionStoppedListener = listener;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The post-increment compares the old value, so only the start that moves the count from 0
		// to 1 fires the event.
		if (startedCount++ == 0 && sessionStartedListener != null)
			sessionStartedListener.onSessionStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The pre-decrement compares the new value, so only the stop that brings the count back to
		// 0 fires the event.
		if (--startedCount == 0 && sessionStoppedListener != null)
			sessionStoppedListener.onSessionStopped();
	}
}
