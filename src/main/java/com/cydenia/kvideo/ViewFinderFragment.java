/*
 * Shows a camera's live RTSP video inside a fragment, switching between a searching panel and a
 * StreamView as local broadcasts report the connection. onCreate registers two receivers and
 * onDestroy removes them. One receiver carries a connected flag and camera address, and adds or
 * drops the stream. The other is repeated: it counts disconnected reports to offer a retry button
 * and updates battery and record indicators from a camera status. The flags _started, _added,
 * _connected and the _sv view are shared between the lifecycle methods, the receivers and the
 * StreamView callbacks, which restart the stream when it stops while the fragment is visible.
 */
package com.cydenia.kvideo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class ViewFinderFragment extends Fragment implements StreamViewListener {
	
	private static final boolean DEBUG = true;
	protected static final int SHOW_SETTINGS = 0;
	/**
	 * Log tag used by every log call in this fragment.
	 */
	protected static final String TAG = "ViewFinderActivity";

	// Open GL context and GL thread 
	private KGLSetup		_glsetup=null;
	
	// Video stream view
	private StreamView		_sv=null;

	private ExecutorService		_pool=null;

	// Video layout etc.
	private RelativeLayout videoLayout = null;
	private LinearLayout searchingLayout = null;
	private FutureTask<Integer> task = null;
	private boolean running = false;
	private int _counter = 0;
	/**
	 * Last connected flag from mMessageReceiver; onResume reads it to bring the stream back after
	 * a pause.
	 */
	boolean _connected = false;
	/**
	 * Set by addVideoStream before it posts to the UI thread, and cleared only in
	 * removeVideoStream's runnable, so repeated connect broadcasts build at most one StreamView.
	 */
	boolean _added = false;
	private boolean _started = false;
	private boolean _running = false;
	private TextView _searchingText;
	private ProgressBar _searchingProgress;
	private Button _retryButton;
	/**
	 * Last camera address; used to build both the RTSP URL and the record URL, and cleared on a
	 * disconnect while started.
	 */
	private String _address = "";
	/**
	 * The battery images stay null unless the display_battery argument is "yes".
	 */
	private ImageView battery20 = null;
	private ImageView battery40 = null;
	private ImageView battery60 = null;
	private ImageView battery80 = null;
	private ImageView battery100 = null;
	private ImageView batterycharge = null;
	private Button recordButton = null;

	// Connection state changes: start or stop the stream
	 private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  // The flag and address are stored even when not started, so onResume can act on them
			  // later.
			  _connected = intent.getBooleanExtra("connected", false);
			  String address = intent.getStringExtra("address");
			  _address = address;
			  if(_started) {
				  if(_connected) {
					  addVideoStream(address);
				  } else {
					  // A disconnect drops the stream without restarting it.
					  removeVideoStream(false);
					  _address = "";
				  }
			  }
		  }
		};
		
	// Periodic connection status: searching UI, battery and recording indicators
	 private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  boolean mConnected = intent.getBooleanExtra("connected", false);
			  Log.d(TAG, "Got " + (mConnected ? "connected" : "disconnected") +" constant message");
			  if(_started) {
				 if (!mConnected && _started) {
					 //we should be connected but we are disconnected
					 _counter++;
					 // Only every fourth disconnected report while started (the 4th, 8th, 12th...)
					 // swaps the spinner for the retry button and the connect-to-wifi text.
					 if (_counter %4 == 0) {
						 _searchingProgress.setVisibility(View.GONE);
					    	_retryButton.setVisibility(View.VISIBLE);

					    	_searchingText.setText(getResources().getString(R.string.please_connect_to_wifi));
					 }
				 }
				}
			  // Arguments are read again on each broadcast, so the indicators follow whatever the
			  // host activity passed in.
			  String battery = getArguments().getString("display_battery");//get string from whatever activity we come from, ensuring we display or not the battery status
			  String recording = getArguments().getString("recording");
			  CameraRequestHelper.CameraStatus status= (CameraRequestHelper.CameraStatus)intent.getSerializableExtra("status");
			  if (status!=null) {
				  Log.i(TAG,status.toString());
				  if (battery != null && battery.equals("yes")) {
					  // battery20 stands for all six images, since onCreateView looks them up
					  // together.
					  if (battery20 != null) {
						  battery20.setVisibility(View.GONE);
						  battery40.setVisibility(View.GONE);
						  battery60.setVisibility(View.GONE);
						  battery80.setVisibility(View.GONE);
						  battery100.setVisibility(View.GONE);
						  batterycharge.setVisibility(View.GONE);
						  ImageView batteryImage = null;
						  // Thresholds run from the top down. For example, 80 picks battery80, 40
						  // picks battery40, 20 picks battery20, and 0 or below picks the charging
						  // image, so 1 to 34 falls through to battery20.
						  if (status.battery>=95) {
							  batteryImage = battery100;
						  } else if (status.battery>=75) {
							  batteryImage = battery80;
						  } else  if (status.battery>=55) {
							  batteryImage = battery60;
						  } else  if (status.battery>=35) {
							  batteryImage = battery40;
						  } else if (status.battery<=0){
							  batteryImage = batterycharge;
						  } else {
							  batteryImage = battery20;
						  }
						  if (batteryImage != null) {
							  batteryImage.setVisibility(View.VISIBLE);
							  batteryImage.bringToFront();
						  }
					}
				}
				// The record button is shown only when the recording argument is "yes" and the
				// status's recording value isn't -1; it starts INVISIBLE from onCreateView.
				if (recording != null && status.recording != -1 && recording.equals("yes")) {//for advanced camera setup
					if (recordButton != null) {
						KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Recording status: " + status.recording);
						recordButton.setVisibility(View.VISIBLE);
						recordButton.bringToFront();
					}
				}
			} else {
				Log.i(TAG, "No camera status");
			} 
		  }
		};

			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
    		      new IntentFilter(CameraSearcherRunnable.LOCAL_PING_BROADCAST));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mConnectionReceiver,
			      new IntentFilter(CameraSearcherRunnable.LOCAL_PING_BROADCAST_CONSTANT));
			
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached to the container here; the fragment manager adds the returned view.
		View v = inflater.inflate(R.layout.activity_view_finder, container, false);
		_glsetup = new KGLSetup(getActivity());
		_pool = Executors.newFixedThreadPool(1);
		
		searchingLayout = (LinearLayout)v.findViewById(R.id.searchingLayout);
		videoLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout1);
		_searchingText = (TextView)searchingLayout.findViewById(R.id.searchingText);
		_retryButton = (Button)searchingLayout.findViewById(R.id.retryButton);
		_searchingProgress = (ProgressBar)searchingLayout.findViewById(R.id.searchingProgress);
	    // Retry only resets the searching panel to its spinner state; the searching count in
	    // mConnectionReceiver keeps running.
	    _retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_searchingProgress.setVisibility(View.VISIBLE);
				_retryButton.setVisibility(View.GONE);

				_searchingText.setText(getResources().getString(R.string.searching));
			}
		});
		
	    // If a lookup throws, the failure is logged and some battery fields may stay null.
	    try {
	    	String battery = getArguments().getString("display_battery");//get string from whatever activity we come from, ensuring we display or not the battery status	    
			if (battery != null && battery.equals("yes")) {
				battery40 = (ImageView) v.findViewById(R.id.battery40);
				battery60 = (ImageView) v.findViewById(R.id.battery60);
				battery80 = (ImageView) v.findViewById(R.id.battery80);
				battery100 = (ImageView) v.findViewById(R.id.battery100);
				batterycharge = (ImageView) v.findViewById(R.id.batterycharge);
				battery20 = (ImageView) v.findViewById(R.id.battery20);
			}
	    } catch (Exception e) {
	    	Log.w(TAG, "Failed to get battery image(s)");
	    }
	    
	    // The record button is looked up and wired only when the recording argument is "yes";
	    // otherwise recordButton stays null and the receiver skips it.
	    String recording = getArguments().getString("recording");//get string from whatever activity we come from, ensuring we display or not the recording button
		if (recording != null && recording.equals("yes")) {
			recordButton = (Button)v.findViewById(R.id.startStopRecordButton);
			recordButton.setVisibility(View.INVISIBLE);
			recordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The request's result code is only logged: 0 counts as success, anything else
					// as failure.
					HttpGetAsyncTask recordTask = new HttpGetAsyncTask () {
						@Override
						protected void onPostExecute(Long result) {
							KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "recording start/stop onPostExecute");
					 		if(result==0) {
					 			KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "FirmwareConfirm result success");
					 		}  else {
					 			KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "FirmwareConfirm result failure");
					 		}
						}
					};
					// Uses _address as it stands at click time.
					recordTask.execute("http://"+_address+"/cgi-bin/api/remote/record"); 
				}
			});
		}
	    
	    
	    return v;
	}
	@Override
	public void onStart() {
		super.onStart();
		// From here on, both receivers act on broadcasts.
		_started = true;
	}

	@Override
	public void onResume() {
		super.onResume();
    	if (_sv != null)
	    	_sv.onResume();
		// onPause removed the stream, so a resume while connected builds a new one.
		if (_connected) {
			addVideoStream(_address);
		}
	}
	@Override
	public void onPause() {
		Log.i(TAG,"onPause");
		super.onPause();
		if (_sv != null)
			_sv.onPause();
		// The stream lives only while the fragment is resumed; no restart is asked here.
		removeVideoStream(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		_started = false;
	}

	@Override
	public void onDestroy() {
		// Matches the registrations in onCreate.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mConnectionReceiver);		
		super.onDestroy();
	}
	
	//----------------------------------------------------------------
	// Implementation of StreamView where we can catch its events.
	//----------------------------------------------------------------
	@Override
	public void StreamViewResized(StreamView sv,Rect newrect) {

	}	
	
	// Keep the record button above the stream view
	@Override
	public void StreamViewStarted(StreamView sv) {
		// The StreamView is added to the layout after the button, so the button is raised again to
		// stay on top.
		if (recordButton != null) {
			recordButton.bringToFront();
		}
		
	}
	
	@Override
	public void StreamViewStopped(StreamView sv) {
		Log.i(TAG,"StreamViewStopped");
		// Callbacks from a view that has already been replaced are ignored. The stream is rebuilt
		// only if the fragment is visible.
		if (sv==_sv) {
			removeVideoStream(isVisible());
		} 
	}

	@Override
	public void StreamViewFailed(StreamView sv) {
		Log.i(TAG,"StreamViewFailed");
		if (sv==_sv) {
			removeVideoStream(isVisible());
		} 
	}

	@Override
	public void StreamViewGotTouch(StreamView sv,Point pos,Rect size, Byte flags) {
	}
	
	@Override
	public void StreamViewGotTouchMove(StreamView sv,Point started,Point pos,Rect size, Byte flags) {
	}
    
	@Override
	public void StreamViewGotTouchRelease(StreamView sv,Point pos,Rect size, Byte flags) {
	}
    
	@Override
	public void StreamViewGotTouchCancel(StreamView sv,Point pos,Rect size, Byte flags) {
	}

	/**
	 * Asks the activity manager for running tasks and returns true if any task's base activity has
	 * this app's package name, ignoring case.
	 */
	public boolean isRunning(Context ctx) {
	    ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

	    for (ActivityManager.RunningTaskInfo task : tasks) {
	        if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))                
	            return true;                
	    }

	    return false;
	}
	// Activates the video stream for the given camera address
	private void addVideoStream(final String address) {
		// The flag is set before posting, so two calls close together post only one runnable.
		if(!_added) {
			_added = true;

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The searching panel is hidden while video plays and shown again by
					// removeVideoStream.
					searchingLayout.setVisibility(View.INVISIBLE);
					// It should not be on layout yet  ->> just add it
					_sv = new StreamView(getActivity(),ViewFinderFragment.this,_glsetup);
					// Input events are not used on the view finder
					_sv.enableInputEvents(false);

					// Fill the whole parent layout
					RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);	
					relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

					// Fixed id for the stream view within videoLayout.
					_sv.setId(1);
					videoLayout.addView(_sv,relParams);
					// With aspect "fullscreen" the stream is set to full screen; any other value
					// or none leaves the default.
					String aspect = getArguments().getString("aspect");
					if (aspect != null && aspect.equals("fullscreen")) {
						_sv.setFullScreen(true);
					}
					_sv.open(String.format("rtsp://%s/stream2", address));
				}
			});
		} 
	}
		
	private void removeVideoStream(final boolean andRestart) {
		// When the fragment is detached, or no view exists, nothing happens and _added keeps its
		// value.
		Activity act = getActivity();
		if (act != null) {
		    if (_sv != null) {
			      	act.runOnUiThread(new Runnable() {
			      		@Override
			      		public void run() {
					         // The view is taken off the layout before it is closed. Close errors
					         // are ignored so the state reset below still runs.
					         videoLayout.removeView(_sv);
					         try {
					        	 _sv.close();
					         } catch (IOException e) {
					         }
					         // Clearing _sv and _added lets the next addVideoStream build a fresh
					         // view.
					         _sv = null;
					         _added = false;
					         searchingLayout.setVisibility(View.VISIBLE);
					         // A restart uses the current _address, which may have changed since
					         // the stream began.
					         if (andRestart) {
					        	 Log.i(TAG,"Restarting stream");
					        	 addVideoStream(_address);
					         }
				      	}
			    	});
				}
			}
	}
}
