/*
 * Plays one video in a VideoView, either a local file or a camera URL, chosen by the starting
 * intent's extras. The share buttons pass the name and a file to SocialNetworkHelper. While the
 * activity is resumed, a local broadcast receiver listens for the share result and shows a dialog
 * when sharing failed with a message.
 */
package com.cydenia.kvideo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays one video, the local file or the camera's url, with a media controller,
 * and offers to share it. The session keeps running while it shows.
 */
public class VideoPlayerActivity extends ApplicationSessionFragmentActivity {

	private String name;
	/**
	 * The file handed to sharing: the local file itself, or the download location for a camera
	 * video.
	 */
	private File file;

	// A share that cannot start fails while this player is on top, where the main activity
	// shows nothing: say why here.
	private BroadcastReceiver _shareFinished = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The message is a string resource id; 0 means none was given.
			int message = intent.getIntExtra("message", 0);
			// Only failures that carry a message are shown; a success, or a failure without a
			// message, shows nothing.
			if (!intent.getBooleanExtra("success", false) && message != 0) {
				new AlertDialog.Builder(VideoPlayerActivity.this)
					.setMessage(getString(R.string.failed_to_share) + name + "\n" + getString(message)).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the layout carries its own title bar, with the share buttons
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must come after requestWindowFeature, because window features cannot be requested once
		// content is set.
		setContentView(R.layout.activity_video_player);

		// The intent must carry extras, or this throws; "local" and "autostart" default to false
		// and true when they are absent.
		Bundle extras = getIntent().getExtras();
		name = extras.getString("name");
		boolean local = extras.getBoolean("local", false);
		boolean autostart = extras.getBoolean("autostart", true);

		setTitle(name);
		((TextView)findViewById(R.id.titleText)).setText(name);

		VideoView videoView = (VideoView)findViewById(R.id.surface_view);
		videoView.setMediaController(new MediaController(this));
		if (local) {
			// For local videos, the path arrives as a serialized File rather than a string.
			file = (File)extras.getSerializable("localFilePath");
			videoView.setVideoPath(file.getAbsolutePath());
		} else {
			// a camera video is shared from where a download of it is kept
			file = Helpers.getFileForName(name, ".mp4");
			// Camera videos are streamed from the URL, even though shares use the file path above.
			videoView.setVideoURI(Uri.parse(extras.getString("url")));
		}
		videoView.requestFocus();
		if (autostart)
			videoView.start();

		findViewById(R.id.shareFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(SocialNetworkHelper.FACEBOOK);
			}
		});
		findViewById(R.id.shareYoutube).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(SocialNetworkHelper.YOUTUBE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the activity is resumed, so a share that finishes while it is
		// paused shows nothing here.
		LocalBroadcastManager.getInstance(this).registerReceiver(_shareFinished, new IntentFilter(SocialNetworkHelper.SHARE_FINISHED));
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause, mirroring the registration in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_shareFinished);
		super.onPause();
	}

	private void share(String network) {
		SocialNetworkHelper.getInstance().share(network, new SocialNetworkHelper.SocialNetworkObject(name, file));
	}
}
