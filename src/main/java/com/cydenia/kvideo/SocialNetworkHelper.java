package com.cydenia.kvideo;
// SKELETON: replaced by the real class
import android.app.Activity;
import android.content.Context;
import java.io.File;
import java.io.Serializable;
public class SocialNetworkHelper {
	public static final String FACEBOOK = "facebook";
	public static final String YOUTUBE = "youtube";
	public static class SocialNetworkObject implements Serializable {
		private static final long serialVersionUID = 1L;
		public String name;
		public File file;
		public SocialNetworkObject(String name, File file) { this.name = name; this.file = file; }
	}
	public int residAuthenticationError, residFileNotFoundError, residIllegalStateError, residInternetError, residIOError, residJSONError, residUnknownError;
	public Activity mainActivity;
	private static SocialNetworkHelper instance;
	public static void initSocialNetworkHelper(String facebookAppId, String youtubeDeveloperKey) { instance = new SocialNetworkHelper(); }
	public static SocialNetworkHelper getInstance() { return instance; }
	public void share(String network, SocialNetworkObject object) { }
	public void resumeSharing(Context context) { }
	public void cancelResume(Context context) { }
}
