/*
 * Shows a list of videos, taken either from a camera at a network address or from local storage,
 * and lets the user play or delete them. A radio group picks the source, and each change calls
 * requestVideoList, which asks CameraRequestHelper for the list. The helper answers through the
 * OnCameraRequest callbacks, which post their view work to the UI thread through the activity; the
 * list callback installs a new VideoListAdapter. The adapter then asks back for per-item
 * thumbnails and details: local ones are read from files, and camera ones go through the helper,
 * whose callbacks redraw only the matching visible row. A local broadcast about camera
 * connectivity enables or disables the camera option while the fragment is resumed.
 */
package com.cydenia.kvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cydenia.kvideo.CameraRequestHelper.Video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

public class VideosListFragment extends Fragment 
  implements CameraRequestHelper.OnCameraRequestListener, VideoListAdapter.OnVideoListAdapterListener, RadioGroup.OnCheckedChangeListener {
	
	private static final String TAG = "VideoListFragment";
	private static final boolean DEBUG = false;
	
	private VideoListAdapter videoListAdapter = null;
	
	private CameraRequestHelper helper = null;
	
	private ListView listView = null;
	
	private LinearLayout errorLayout = null;
	private TextView errorMessage = null;
	private Button errorRetry = null;
	
	private RadioGroup videoType = null;
	private ProgressBar loading = null;
	
	/**
	 * Future of the latest list request; it is cancelled with interruption before a new list is
	 * requested, so earlier list requests are dropped.
	 */
	private FutureTask<Integer> lastTask = null;
	
	private SegmentedControlButton cameraRadioButton = null;
	
    /**
     * Camera address from the "address" argument; onStart treats an empty string as no camera, and
     * the receiver overwrites it on every connectivity broadcast.
     */
    String ipAddress = "";

    
    /**
     * On disconnect it disables the camera option and, if the camera list was showing, checks the
     * local one, which triggers onCheckedChanged and a fresh local list request; on reconnect it
     * only stores the address and re-enables the button, without reloading.
     */
    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			 boolean connected = intent.getBooleanExtra("connected", false);
			 String address = intent.getStringExtra("address");
			 if (!connected){
					ipAddress = null;
					cameraRadioButton.setEnabled(false);
					if (videoType.getCheckedRadioButtonId() == R.id.cameraVideos){
						videoType.check(R.id.localVideos);
					}
			 } else {
					ipAddress = address;
					cameraRadioButton.setEnabled(true);
			 }
		}
	};
	
	public VideosListFragment(){
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is dereferenced directly, so the fragment must be created with an
		// arguments Bundle.
		ipAddress = getArguments().getString("address");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.video_list_fragment, container, false);
		listView = (ListView)v.findViewById(R.id.videoListView);
		
		videoType = (RadioGroup)v.findViewById(R.id.videoType);
		
		// The first check() in onStart fires this listener, and requestVideoList needs the views
		// found below plus the helper from onAttach, all of which are set before onStart runs.
		videoType.setOnCheckedChangeListener(this);
		
		loading = (ProgressBar)v.findViewById(R.id.loadingVideosProgress);
		
		errorLayout = (LinearLayout) v.findViewById(R.id.errorLayout);
		
		// Hidden until onFailMessage shows it with a message and the retry button.
		errorLayout.setVisibility(View.INVISIBLE);
		
		errorMessage = (TextView)v.findViewById(R.id.errorMessage);
		try {
			errorRetry = (Button)v.findViewById(R.id.errorRetry);
			
			errorRetry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestVideoList();
				}
			});
		} catch(NoSuchFieldError e){
			// the layout has no retry button
		}
		
		cameraRadioButton = ((SegmentedControlButton)v.findViewById(R.id.cameraVideos));
		
		return v;
	}

	@Override
	public void OnCameraRequestGotVideoList(boolean success, final ArrayList<Video> videos) {
		if (success){
			// getActivity() is null once the fragment is detached, and the list is then dropped.
			if (getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (VideosListFragment.this == null  || VideosListFragment.this.isVisible()  == false)
							return;
						loading.setVisibility(View.INVISIBLE);
						// Each successful list gets a new adapter; requestVideoList clears the
						// previous one when the source changes.
						videoListAdapter = new VideoListAdapter(getActivity(), videos, VideosListFragment.this);
						videoListAdapter.setNotifyOnChange(true);
						listView.setVisibility(View.VISIBLE);
						listView.setAdapter(videoListAdapter);
						listView.invalidate();
					}
				});
			}
		} else {
			// Shows the error layout, from which the retry button reissues the same request.
			onFailMessage(getResources().getString(R.string.failed_to_get_video_list));
		}
	}
	
	@Override
	public void OnCameraRequestGotVideoThumbnail(boolean success, final Video video) {
		if (success){
			
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A thumbnail from the camera is dropped when the user has switched to the
					// local list meanwhile.
					if (VideosListFragment.this == null  || VideosListFragment.this.isVisible() == false 
							|| videoType.getCheckedRadioButtonId() != R.id.cameraVideos)
						return;
					// Finds the row by object identity among the visible rows and rebinds only
					// that child view; e.g. with first visible position 10 and the video at
					// position 12, child 2 is passed to getView.
					int start = listView.getFirstVisiblePosition();
					for (int i=start, j=listView.getLastVisiblePosition();i<=j;i++)
						if (video == listView.getItemAtPosition(i)){
							View view = listView.getChildAt(i-start);
							listView.getAdapter().getView(i, view, listView);
							break;
						}
				}
			});
			
		}
	}

	@Override
	public void OnCameraRequestGotVideoDetails(boolean success,
			final Video video) {		if (success){
				
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (VideosListFragment.this == null  || VideosListFragment.this.isVisible() == false  
								|| videoType.getCheckedRadioButtonId() != R.id.cameraVideos)
							return;
						// Same row refresh as for thumbnails, after details arrive.
						int start = listView.getFirstVisiblePosition();
						for (int i=start, j=listView.getLastVisiblePosition();i<=j;i++)
							if (video == listView.getItemAtPosition(i)){
								View view = listView.getChildAt(i-start);
								listView.getAdapter().getView(i, view, listView);
								break;
							}
					}
				});
				
			}
	}
	
	private void onFailMessage(final String message){
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				loading.setVisibility(View.INVISIBLE);
				errorMessage.setText(message);
				errorLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onPause() {
		// Registration is bounded by onResume and onPause, so connectivity broadcasts sent while
		// paused are not received.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mConnectionReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mConnectionReceiver, new IntentFilter(
	            CameraSearcherRunnable.LOCAL_PING_BROADCAST_CONSTANT));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The helper is created here so it exists before onStart's first list request.
		helper = new CameraRequestHelper(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// With no button checked yet (-1), the camera list is chosen when an address is known,
		// else the local list; the check() itself starts the list request.
		if (videoType.getCheckedRadioButtonId() == -1 && !"".equals(ipAddress)){
			videoType.check(R.id.cameraVideos);
		} else if (videoType.getCheckedRadioButtonId() == -1){
			videoType.check(R.id.localVideos);
		}
		if ("".equals(ipAddress))
			cameraRadioButton.setEnabled(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops pending helper requests while the fragment is not visible.
		helper.cancelAllRequests();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void OnVideoListAdapterRequestThumbnail(Video v) {
		// Local thumbnails are read from disk: the file named with "-" plus the epoch is
		// preferred, then the plain-name file; if neither exists the thumbnail stays null. E.g.
		// name "clip" with epoch "123" tries "clip-123" first, then "clip".
		if (videoType.getCheckedRadioButtonId() == R.id.localVideos){
			File newfile = Helpers.getFileForName(v.name,".jpeg");
			File updatefname = null;
			if (v.details != null){
				updatefname = Helpers.getFileForName(v.name + "-" + v.details.epoch,".jpeg");
			}
			if (updatefname != null &&  updatefname.exists()){
				v.thumbnail = BitmapFactory.decodeFile(updatefname.getAbsolutePath());
			} else if (newfile.exists()) {
				v.thumbnail = BitmapFactory.decodeFile(newfile.getAbsolutePath());
			}
		} else {
			helper.requestVideoThumbnail(ipAddress, v);
		}
	}

	@Override
	public void OnVideoListAdapterRequestDetails(Video v) {
		// Details are only fetched from the camera; local videos keep whatever details they
		// already have.
		if (videoType.getCheckedRadioButtonId() != R.id.localVideos){
			helper.requestVideoDetails(ipAddress, v);
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Runs for user taps and for programmatic check() calls from onStart and the receiver.
		requestVideoList();
	}
	
	private void requestVideoList(){
		errorLayout.setVisibility(View.INVISIBLE);
		
		if (lastTask != null){
			lastTask.cancel(true);
			lastTask = null;
		}
		
		// Also cancels outstanding thumbnail and detail requests that belong to the previous list.
		helper.cancelAllRequests();
		// The source is chosen by the string "camera" or "local"; the same address is passed in
		// both cases.
		if (videoType.getCheckedRadioButtonId() == R.id.cameraVideos){
			lastTask = helper.requestVideoList(ipAddress, "camera");
		} else if (videoType.getCheckedRadioButtonId() == R.id.localVideos){
			lastTask = helper.requestVideoList(ipAddress, "local");
		}
		
		// The spinner stays visible until the list callback or onFailMessage hides it.
		loading.setVisibility(View.VISIBLE);
		
		// Emptying the old adapter removes stale rows while the new list loads.
		if (videoListAdapter != null){
			videoListAdapter.clear();
			videoListAdapter.setNotifyOnChange(true);
		}
	}
	
	private void checkAndSaveThumbnail(String name, Bitmap thumb){
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File newfile = Helpers.getFileForName(name,".jpeg");
			if (!newfile.exists()) {
				if (Helpers.createFile(newfile)){
					OutputStream output;
					try {
						output = new FileOutputStream(newfile);
						
						thumb.compress(Bitmap.CompressFormat.JPEG, 70, output);
						
						output.flush();
				    
				    	output.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	
	@Override
	public void OnVideoListAdapterClickedAccessory(Video v, int position) {
		openPlayer(v);
	}

	@Override
	public void OnVideoListAdapterLongClick(Video v, int position) {
		deleteVideo(v);
	}

	@Override
	public void OnVideoListAdapterSwipe(Video v, int position) {
		deleteVideo(v);
	}

	@Override
	public void OnVideoListAdapterClick(Video v, int position) {
		openPlayer(v);
	}
	
	void openPlayer(Video v){
		// Playing needs both details and a thumbnail; otherwise whichever is missing is requested,
		// unless its downloading or getting_details flag shows it is already in flight, and the
		// user must tap again later.
		if (v.details != null && v.thumbnail != null){

			Intent myIntent = new Intent(listView.getContext(), VideoPlayerActivity.class);
			myIntent.putExtra("name", v.name);
			myIntent.putExtra("url", v.details.url);
			myIntent.putExtra("ipAddress", this.ipAddress);
			myIntent.putExtra("file_time", v.details.epoch);
			myIntent.putExtra("autostart", getArguments().getBoolean("autostart",true));
			// Camera videos pass the thumbnail bitmap to the player; local videos pass the local
			// file path and the local flag.
			if (videoType.getCheckedRadioButtonId() == R.id.cameraVideos)
				myIntent.putExtra("thumbnail", v.thumbnail);
			else {
				myIntent.putExtra("local", true);
				myIntent.putExtra("localFilePath", v.details.localFile);
			}
			startActivityForResult(myIntent, 0);
		} else {
			if (v.thumbnail == null && !v.downloading){
				OnVideoListAdapterRequestThumbnail(v);
			}
			
			if (v.details == null && !v.getting_details){
				OnVideoListAdapterRequestDetails(v);
			}
		}
	}
	
	/**
	 * Asks for confirmation first; only the positive button deletes, and the row is removed only
	 * after deletion succeeds.
	 */
	private void deleteVideo(final Video v){
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
		        	if (videoType.getCheckedRadioButtonId() == R.id.localVideos){
			        	//delete from the phone
			        	String name = v.name;
			        	// Local files carry the epoch suffix when details have a non-empty epoch,
			        	// matching the thumbnail naming; e.g. "clip" becomes "clip-123".
			        	if (v.details != null && !"".equals(v.details.epoch))
			        		name += "-" + v.details.epoch;
			        	if (Helpers.deleteFileForName(name)){
			        		videoListAdapter.remove(v);
			        		videoListAdapter.notifyDataSetChanged();
			        	}
		        	} else {
		        		// The network delete reports back through the listener, so the adapter
		        		// update is posted to the UI thread.
		        		Helpers.deleteNetworkFileForName(ipAddress,v.name,new Helpers.OnDeleteFinishedListener() {
							
							@Override
							public void OnDeleteFinished(final boolean success) {
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if (success){
							        		videoListAdapter.remove(v);
							        		videoListAdapter.notifyDataSetChanged();
							        	} else {
											// On failure the row stays and only an alert with the
											// failure message is shown.
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
											builder.setMessage(R.string.delete_failed)
											        .show();
										}
									}
								});
							}
						});
		        		
		        	}
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_delete)
		       .setPositiveButton(R.string.yes, dialogClickListener)
		       .setNegativeButton(R.string.no, dialogClickListener)
		       .show();
	}
}
