/*
 * Defines the callbacks through which a StreamView reports its stream starting, stopping, failing
 * or being resized, and touches on it. Every call passes the view that fired it, so one listener
 * can serve several views.
 */
package com.cydenia.kvideo;

import android.graphics.Point;
import android.graphics.Rect;

/** Events of a StreamView: stream state changes and, when enabled, touches on the view. */
public interface StreamViewListener {
	public void StreamViewResized(StreamView sv, Rect newrect);
	public void StreamViewStarted(StreamView sv);
	public void StreamViewStopped(StreamView sv);
	public void StreamViewFailed(StreamView sv);
	public void StreamViewGotTouch(StreamView sv, Point pos, Rect size, Byte flags);
	/**
	 * A move carries both the point where the touch started and the current point, so a listener
	 * can work out the drag without keeping state of its own.
	 */
	public void StreamViewGotTouchMove(StreamView sv, Point started, Point pos, Rect size, Byte flags);
	public void StreamViewGotTouchRelease(StreamView sv, Point pos, Rect size, Byte flags);
	public void StreamViewGotTouchCancel(StreamView sv, Point pos, Rect size, Byte flags);
}
