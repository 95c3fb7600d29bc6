package com.cydenia.kvideo;
// SKELETON: replaced by the real class
import android.app.Activity;
import android.view.SurfaceView;
import java.io.IOException;
public class StreamView extends SurfaceView {
	public StreamView(Activity activity, StreamViewListener listener, KGLSetup glsetup) { super(activity); }
	public void open(String url) { }
	public void close() throws IOException { }
	public void onResume() { }
	public void onPause() { }
	public void setFullScreen(boolean fullScreen) { }
	public void enableInputEvents(boolean enable) { }
}
