/*
 * Shares a local video by sending it to the chosen network's app, and reports every outcome as a
 * local broadcast. There is one instance, made by initSocialNetworkHelper; before that call
 * getInstance returns null. The main activity must set mainActivity and the resid fields. share
 * either fails at once or stores the object as pending and starts the app. resumeSharing or
 * cancelResume then clears pending and broadcasts success or failure. Only one share can be
 * pending at a time.
 */
package com.cydenia.kvideo;

import java.io.File;
import java.io.Serializable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Shares a video to a social network by handing it to the network's own app.
 * share() starts an ACTION_SEND for that app from mainActivity with request code 1004;
 * the main activity's result for 1004 then calls resumeSharing (OK) or cancelResume.
 * Every share ends in a local broadcast "SocialNetworkShareFinished" with the extras
 * "success" (boolean), "object" (the SocialNetworkObject) and, when the share could not
 * start, "message" (the string id of the error text).
 */
public class SocialNetworkHelper {
	private static final String TAG = "SocialNetworkHelper";

	public static final String FACEBOOK = "facebook";
	public static final String YOUTUBE = "youtube";

	public static final String SHARE_FINISHED = "SocialNetworkShareFinished";
	/**
	 * The request code that the main activity's onActivityResult must match to route the result
	 * here.
	 */
	public static final int SHARE_REQUEST = 1004;

	public static class SocialNetworkObject implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public File file;
		public SocialNetworkObject(String name, File file) { this.name = name; this.file = file; }
	}

	// string ids of the error texts, set by the main activity
	public int residAuthenticationError, residFileNotFoundError, residIllegalStateError, residInternetError, residIOError, residJSONError, residUnknownError;
	// the activity that starts the network's app and gets its result (request code 1004)
	public Activity mainActivity;

	private static SocialNetworkHelper instance;
	private String facebookAppId;
	private String youtubeDeveloperKey;
	private SocialNetworkObject pending = null;

	// the package name of each network's app
	private static String appPackage(String network) {
		// An unrecognised network string is used as the package name itself.
		if (FACEBOOK.equals(network))
			return "com.facebook.katana";
		if (YOUTUBE.equals(network))
			return "com.google.android.youtube";
		return network;
	}

	private SocialNetworkHelper(String facebookAppId, String youtubeDeveloperKey) {
		this.facebookAppId = facebookAppId;
		this.youtubeDeveloperKey = youtubeDeveloperKey;
	}

	public static void initSocialNetworkHelper(String facebookAppId, String youtubeDeveloperKey) {
		instance = new SocialNetworkHelper(facebookAppId, youtubeDeveloperKey);
	}

	public static SocialNetworkHelper getInstance() {
		return instance;
	}

	/**
	 * Hand the object's video to the network's app. Fails at once (broadcast) when the file
	 * is missing or no app of that network takes it.
	 */
	public void share(String network, SocialNetworkObject object) {
		// A missing file is reported through the same broadcast instead of an exception, so
		// listeners handle every failure in one place.
		if (object.file == null || !object.file.exists()) {
			finished(mainActivity, object, false, residFileNotFoundError);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/mp4");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(object.file));
		// Limiting the intent to one package keeps the system chooser from appearing.
		intent.setPackage(appPackage(network));
		// resolveActivity returns null when no installed app of that package accepts a video/mp4
		// send, so the share fails without starting anything.
		if (mainActivity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
			Log.w(TAG, "no app of " + network + " to share " + object.name);
			finished(mainActivity, object, false, residUnknownError);
			return;
		}
		// Set just before the activity starts. A second share before a result replaces the first
		// object, which then never gets a broadcast.
		pending = object;
		mainActivity.startActivityForResult(intent, SHARE_REQUEST);
	}

	/** The network's app took the video: the pending share is done. */
	public void resumeSharing(Context context) {
		SocialNetworkObject object = pending;
		// pending is cleared before broadcasting, so a repeated result broadcasts nothing. When
		// nothing is pending, nothing is sent.
		pending = null;
		if (object != null)
			finished(context, object, true, 0);
	}

	/** The network's app was left without sharing: the pending share failed. */
	public void cancelResume(Context context) {
		SocialNetworkObject object = pending;
		pending = null;
		if (object != null)
			finished(context, object, false, 0);
	}

	private void finished(Context context, SocialNetworkObject object, boolean success, int resid) {
		Intent intent = new Intent(SHARE_FINISHED);
		intent.putExtra("success", success);
		intent.putExtra("object", object);
		// A resid of 0 means no error text, so "message" is left out. resumeSharing and
		// cancelResume always pass 0.
		if (resid != 0)
			intent.putExtra("message", resid);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
