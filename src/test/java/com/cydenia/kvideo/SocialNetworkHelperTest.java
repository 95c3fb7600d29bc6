/*
 * Drives video sharing from VideoPlayerActivity under Robolectric. Share targets are installed
 * into the shadow package manager, and each share is started for result from TabActivity as an
 * ACTION_SEND. The test feeds a result back, and every share must end in one local
 * "SocialNetworkShareFinished" broadcast. That broadcast's extras say whether the share succeeded
 * and, on failure, which message resource applies. The receiver collects the broadcasts in arrival
 * order in finished, so tests can check both the newest one and the total count.
 */
package com.cydenia.kvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.lantanex.widrive.TabActivity;

@RunWith(RobolectricTestRunner.class)
public class SocialNetworkHelperTest {
	/**
	 * Built fresh in setUp for every test; share requests are started for result from this
	 * activity, so their results are delivered back through it.
	 */
	private ActivityController<TabActivity> tab;
	private ActivityController<VideoPlayerActivity> player;
	/**
	 * Every finished broadcast in arrival order; it is never cleared, since JUnit makes a new
	 * instance of this class for each test.
	 */
	private final ArrayList<Intent> finished = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) { finished.add(intent); }
	};

	@Before
	public void setUp() {
		// Registered before any activity starts, so no finished broadcast can be missed.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("SocialNetworkShareFinished"));
		tab = Robolectric.buildActivity(TabActivity.class).setup();
	}

	@After
	public void tearDown() {
		// Only tests that opened the player have one to tear down.
		if (player != null)
			player.pause().stop().destroy();
		tab.pause().stop().destroy();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
	}

	// the network apps, taking a shared video
	private void installApps() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Each package gets an activity named <package>.Share with a filter matching SEND with
		// DEFAULT category and any video type, so a share aimed at that package can resolve.
		for (String pkg : new String[] { "com.facebook.katana", "com.google.android.youtube" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(info);
			ComponentName c = new ComponentName(pkg, pkg + ".Share");
			IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
			f.addCategory(Intent.CATEGORY_DEFAULT);
			f.addDataType("video/*");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
		}
	}

	private File video;

	/**
	 * The file goes in as localFilePath with local set to true and autostart set to false, so the
	 * player has a local video to share without starting playback. The video field keeps the file
	 * so share can compare it with the stream Uri.
	 */
	private VideoPlayerActivity play(File file) {
		video = file;
		Intent i = new Intent(tab.get(), VideoPlayerActivity.class);
		i.putExtra("name", "clip1");
		i.putExtra("url", "http://127.0.0.1:1/videos/clip1.mp4");
		i.putExtra("local", true);
		i.putExtra("localFilePath", file);
		i.putExtra("autostart", false);
		player = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup();
		return player.get();
	}

	/**
	 * Clicks a share button and checks the request that was started: code 1004, a SEND limited to
	 * pkg, with the video as a file Uri. It then hands back the result and returns the newest
	 * finished broadcast. The looper is idled after the click and again after the result, so
	 * posted work runs before the checks.
	 */
	private Intent share(VideoPlayerActivity p, int button, int result, String pkg) {
		p.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		// Read from the TabActivity's shadow, not the player's, because that is where the request
		// for result is recorded.
		IntentForResult started = shadowOf(tab.get()).getNextStartedActivityForResult();
		assertEquals(1004, started.requestCode);
		assertEquals(Intent.ACTION_SEND, started.intent.getAction());
		assertEquals(pkg, started.intent.getPackage());
		assertEquals(Uri.fromFile(video), started.intent.getParcelableExtra(Intent.EXTRA_STREAM));
		shadowOf(tab.get()).receiveResult(started.intent, result, null);
		ShadowLooper.idleMainLooper();
		return finished.get(finished.size() - 1);
	}

	@Test
	public void shareFromPlayerThenOkOrCancel() throws Exception {
		installApps();
		File f = File.createTempFile("clip1", ".mp4");
		f.deleteOnExit();
		VideoPlayerActivity p = play(f);
		// RESULT_OK from the target counts as success.
		Intent ok = share(p, R.id.shareFacebook, Activity.RESULT_OK, "com.facebook.katana");
		assertTrue(ok.getBooleanExtra("success", false));
		Intent cancel = share(p, R.id.shareYoutube, Activity.RESULT_CANCELED, "com.google.android.youtube");
		assertFalse(cancel.getBooleanExtra("success", true));
		assertEquals("clip1", ((SocialNetworkHelper.SocialNetworkObject) cancel.getSerializableExtra("object")).name);
		// A cancel counts as failure and shows an alert naming the video, with no second line of
		// detail.
		assertEquals("Failed to share clip1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Exactly one broadcast per share, with none extra.
		assertEquals(2, finished.size());
	}

	@Test
	public void shareThatCannotStartFailsWithItsMessage() throws Exception {
		// A path that cannot exist makes the share fail before any activity is started.
		VideoPlayerActivity p = play(new File("/nonexistent/clip1.mp4"));
		p.findViewById(R.id.shareFacebook).performClick();
		ShadowLooper.idleMainLooper();
		// For a missing file, the failure text is the video name line followed by the
		// file-not-found text on a new line.
		assertEquals("Failed to share clip1\nThe video file was not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// no app of the network to take the video
		File f = File.createTempFile("clip2", ".mp4");
		f.deleteOnExit();
		// Nothing is installed in this test, so a share to the YOUTUBE constant has no target; it
		// is called on the singleton directly rather than through a button.
		SocialNetworkHelper.getInstance().share(SocialNetworkHelper.YOUTUBE, new SocialNetworkHelper.SocialNetworkObject("clip2", f));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(tab.get()).getNextStartedActivityForResult());
		assertEquals(2, finished.size());
		assertFalse(finished.get(0).getBooleanExtra("success", true));
		// The message extra carries a string resource id: error_file_not_found for the missing
		// file, and error_unknown when no app takes the share.
		assertEquals(com.lantanex.widrive.R.string.error_file_not_found, finished.get(0).getIntExtra("message", 0));
		assertFalse(finished.get(1).getBooleanExtra("success", true));
		assertEquals(com.lantanex.widrive.R.string.error_unknown, finished.get(1).getIntExtra("message", 0));
	}
}
