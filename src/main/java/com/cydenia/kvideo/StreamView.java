/*
 * SurfaceView that plays one stream URL with a MediaPlayer and sizes itself to the video. open
 * creates the player and prepares it asynchronously. onPrepared starts playback, records the video
 * size and reports started and resized. Errors and completion are passed to the listener. The
 * surface callbacks attach or detach the display, so open may be called before or after the
 * surface exists. onResume, onPause and close must be forwarded by the host. When input is
 * enabled, touches are translated into listener calls with the view's size.
 */
package com.cydenia.kvideo;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays a camera stream on its surface through the host's MediaPlayer and reports the stream's
 * state (and, when enabled, touches) to its listener.
 */
public class StreamView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	private static final String TAG = "StreamView";

	private StreamViewListener _listener;
	/**
	 * Null until open, and again after close. failLater checks it to learn whether the stream was
	 * closed in the meantime.
	 */
	MediaPlayer _player = null;
	/**
	 * True only between onPrepared and close, so onResume and onPause never call start or pause on
	 * a player that is still preparing.
	 */
	private boolean _prepared = false;
	/**
	 * Whether the surface exists. open attaches the display only then; otherwise surfaceCreated
	 * attaches it later.
	 */
	private boolean _surface = false;
	private boolean _fullScreen = false;
	private boolean _input = false;
	private Point _touchStart = null;
	private int _videoWidth = 0;
	private int _videoHeight = 0;

	public StreamView(Activity activity, StreamViewListener listener, KGLSetup glsetup) {
		super(activity);
		_listener = listener;
		getHolder().addCallback(this);
	}

	/** Starts loading the stream; started or failed is reported when it is known. */
	public void open(String url) {
		KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Opening " + url);
		_prepared = false;
		_player = new MediaPlayer();
		_player.setOnPreparedListener(this);
		_player.setOnErrorListener(this);
		_player.setOnCompletionListener(this);
		try {
			_player.setDataSource(url);
			if (_surface)
				_player.setDisplay(getHolder());
			_player.prepareAsync();
		} catch (IOException e) {
			failLater();
		} catch (RuntimeException e) {
			failLater();
		}
	}

	// A stream that cannot even be set up fails a second later, after open has returned, so a
	// listener that reopens on failure does not retry in a tight loop.
	private void failLater() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// A close during the one-second wait sets _player to null, which cancels the
				// failure report.
				if (_player != null)
					_listener.StreamViewFailed(StreamView.this);
			}
		}, 1000);
	}

	public void close() throws IOException {
		if (_player != null) {
			// release frees the decoder; the player cannot be used again, so a new open makes a
			// new one.
			_player.release();
			_player = null;
		}
		_prepared = false;
	}

	public void onResume() {
		if (_player != null && _prepared)
			_player.start();
	}

	public void onPause() {
		if (_player != null && _prepared)
			_player.pause();
	}

	/** true fills the parent; false keeps the video's aspect ratio inside it. */
	public void setFullScreen(boolean fullScreen) {
		_fullScreen = fullScreen;
		requestLayout();
	}

	public void enableInputEvents(boolean enable) {
		_input = enable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before the video size is known, both are 0 and the view takes the size its parent
		// allows.
		int w = getDefaultSize(_videoWidth, widthMeasureSpec);
		int h = getDefaultSize(_videoHeight, heightMeasureSpec);
		if (!_fullScreen && _videoWidth > 0 && _videoHeight > 0) {
			// Compares aspect ratios without division. For example, a 1280x720 video in 1000x1000
			// gives 1280000 > 720000, so the height becomes 1000*720/1280 = 562.
			if (_videoWidth * h > w * _videoHeight)
				h = w * _videoHeight / _videoWidth;
			else
				w = h * _videoWidth / _videoHeight;
		}
		setMeasuredDimension(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!_input)
			return super.onTouchEvent(event);
		Point pos = new Point((int) event.getX(), (int) event.getY());
		Rect size = new Rect(0, 0, getWidth(), getHeight());
		// flags: the number of fingers on the view
		Byte flags = Byte.valueOf((byte) event.getPointerCount());
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_touchStart = pos;
			_listener.StreamViewGotTouch(this, pos, size, flags);
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no recorded down, for example after a cancel, uses the current point as
			// the start.
			_listener.StreamViewGotTouchMove(this, _touchStart != null ? _touchStart : pos, pos, size, flags);
			break;
		case MotionEvent.ACTION_UP:
			_touchStart = null;
			_listener.StreamViewGotTouchRelease(this, pos, size, flags);
			break;
		case MotionEvent.ACTION_CANCEL:
			_touchStart = null;
			_listener.StreamViewGotTouchCancel(this, pos, size, flags);
			break;
		}
		// Consuming every event while input is on keeps the later move and up events coming to
		// this view.
		return true;
	}

	//----------------------------------------------------------------
	// Surface and player events
	//----------------------------------------------------------------
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_surface = true;
		if (_player != null)
			_player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		_surface = false;
		if (_player != null)
			_player.setDisplay(null);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		_prepared = true;
		// Playback starts before the size is read; the resize is reported after StreamViewStarted.
		mp.start();
		_listener.StreamViewStarted(this);
		_videoWidth = mp.getVideoWidth();
		_videoHeight = mp.getVideoHeight();
		// The new video size changes onMeasure's result, so a layout pass is requested.
		requestLayout();
		_listener.StreamViewResized(this, new Rect(0, 0, _videoWidth, _videoHeight));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		KUtils.KVIDEO_DEBUG(Log.WARN, TAG, "Stream error " + what + "/" + extra);
		_listener.StreamViewFailed(this);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion, and the listener does not get both failed and stopped.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		_listener.StreamViewStopped(this);
	}
}
