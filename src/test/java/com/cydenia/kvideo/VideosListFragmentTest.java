/*
 * Exercises VideosListFragment inside TabActivity. Phone videos are written under the public
 * Movies folder, and camera videos are served by a CameraStandIn from a temporary folder. Helpers
 * find a row by video name or local file name, and they wait while pumping the main looper so
 * background loads can post back to the UI. Tests check row texts, the emergency overlay and
 * thumbnail, and opening the player with a file or a camera URL. They also check recovery after a
 * failed list, the fall back to phone videos when the camera goes away, and deleting by long press
 * or swipe.
 */
package com.cydenia.kvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import com.cydenia.kvideo.CameraRequestHelper.Video;
import com.lantanex.widrive.TabActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class VideosListFragmentTest {
	/**
	 * The part after the dash is a timestamp in seconds. 1400000100 is 100 s after 1400000000,
	 * which is why the NRM row shows 04:55:00 PM against 04:53:20 PM for EMG. The EMG prefix also
	 * selects the 65000 ms duration and emergency 1 in local and put.
	 */
	static final String EMG = "EMG-1400000000", NRM = "NRM-1400000100";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ActivityController<TabActivity> ctl;
	/**
	 * Only some tests create a camera, so tearDown checks it for null.
	 */
	private CameraStandIn cam;
	private VideosListFragment frag;

	@After
	public void tearDown() {
		if (ctl != null)
			ctl.pause().stop().destroy();
		if (cam != null)
			cam.close();
	}

	/**
	 * Polls for up to the given seconds of wall time. Each round advances the main looper clock by
	 * 50 ms and then sleeps 50 ms, so posted and delayed UI work runs while worker threads make
	 * progress. It returns false on timeout instead of failing, so callers assert on the result,
	 * or pass an always-false condition to get a fixed pause.
	 */
	private static boolean waitFor(BooleanSupplier ok, int seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (ok.getAsBoolean())
				return true;
		}
		return false;
	}

	private void start() {
		// Switches to tab index 1, then looks up the fragment by the tag Tab2.
		ctl = Robolectric.buildActivity(TabActivity.class).setup();
		((TabHost) ctl.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		frag = (VideosListFragment) ctl.get().getSupportFragmentManager().findFragmentByTag("Tab2");
	}

	private View view(int id) {
		return frag.getView().findViewById(id);
	}

	private ListView list() {
		return (ListView) view(R.id.videoListView);
	}

	/** The position of the video named key, or of the local file named key */
	private int pos(String key) {
		// Linear scan over the adapter items. Camera videos match by name; phone videos match by
		// the file name in details.localFile, so only once their details are set. Returns -1 when
		// nothing matches.
		ListView l = list();
		for (int i = 0; i < l.getCount(); i++) {
			Video v = (Video) l.getItemAtPosition(i);
			if (v.name.equals(key) || v.details != null && v.details.localFile != null && v.details.localFile.getName().equals(key))
				return i;
		}
		return -1;
	}

	private View row(String key) {
		int p = pos(key);
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible position; a row scrolled off screen also gives null.
		return p < 0 ? null : list().getChildAt(p - list().getFirstVisiblePosition());
	}

	private Video video(String key) {
		return (Video) list().getItemAtPosition(pos(key));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void jpeg(File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Writes a real, decodable 16 by 9 pixel JPEG.
			Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
	}

	/** A video (or, for .jpeg, a thumbnail) in the phone's folder; the host's decoder reads the video's duration */
	private static File local(String name) throws Exception {
		// Files go under Movies/cameraMovies/<day folder>/, and the rows show that folder name as
		// the date and as the prefix of the title.
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "cameraMovies/2014-05-13/" + name);
		f.getParentFile().mkdirs();
		if (name.endsWith(".jpeg")) {
			jpeg(f);
			// The retriever is set to throw for the .jpeg path, so reading it as a video fails.
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(f.getAbsolutePath()), new IllegalArgumentException("not a video"));
		} else {
			Files.write(f.toPath(), new byte[] { 0 });
			// The file holds one byte; the duration comes from metadata registered for its path.
			// 65000 ms for EMG shows as 00:01:05, and 3725000 ms shows as 01:02:05.
			ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, name.startsWith("EMG") ? "65000" : "3725000");
		}
		return f;
	}

	private static void put(File dir, String name, boolean thumbnail) throws Exception {
		File videos = new File(dir, "videos");
		videos.mkdirs();
		Files.write(new File(videos, name + ".mp4").toPath(), new byte[] { 0 });
		// For NRM-1400000100, substring(4) drops "NRM-" and leaves timestamp=1400000100, written
		// with duration 3725000 and emergency 0.
		Files.writeString(new File(videos, name + ".properties").toPath(), "duration=" + (name.startsWith("EMG") ? 65000 : 3725000)
				+ "\ntimestamp=" + name.substring(4) + "\nemergency=" + (name.startsWith("EMG") ? 1 : 0));
		// Without this file the camera has no thumbnail for the video, which the tap test depends
		// on.
		if (thumbnail)
			jpeg(new File(videos, name + ".jpg"));
	}

	/** The camera announces itself; the camera segment enables; it is chosen */
	private void connect(CameraStandIn c) throws Exception {
		// After the announcement, the fragment must pick up the camera's address and enable the
		// camera button, with up to 45 s allowed for the search.
		c.announce("CR56", "1.0.00");
		assertTrue("camera found", waitFor(() -> c.address().equals(frag.ipAddress) && view(R.id.cameraVideos).isEnabled(), 45));
		view(R.id.cameraVideos).performClick();
	}

	/** The row shows the video's details and thumbnail (its rebind on the UI thread has run) */
	private boolean loaded(String key) {
		View r = row(key);
		// The time text and the image are both filled only after details and thumbnail arrive, so
		// together they mark a fully loaded row.
		return r != null && !text(r, R.id.list_video_time).isEmpty() && ((ImageView) r.findViewById(R.id.list_video_image)).getDrawable() != null;
	}

	private int count(String request) {
		// Counts exact matches among the request lines the camera received, such as one thumbnail
		// GET for one name.
		return (int) cam.requests().stream().filter(request::equals).count();
	}

	private void answer(int button) throws Exception {
		// Checks that the latest dialog is the delete confirmation and presses the button, then
		// pauses a second so the delete and the list refresh can run.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(frag.getResources().getString(R.string.confirm_delete), shadowOf(d).getMessage().toString());
		d.getButton(button).performClick();
		waitFor(() -> false, 1);
	}

	@Test
	public void phoneVideosListWithDetailsAndSavedThumbnailAndPlayTheFile() throws Exception {
		File emg = local(EMG + ".mp4");
		local(NRM + ".mp4");
		local(EMG + ".jpeg");
		start();
		// With no camera found yet, the camera button stays disabled.
		assertFalse(view(R.id.cameraVideos).isEnabled());
		assertTrue(waitFor(() -> row(EMG + ".mp4") != null && row(NRM + ".mp4") != null, 10));
		View e = row(EMG + ".mp4"), n = row(NRM + ".mp4");
		assertEquals("2014-05-13/EMG", text(e, R.id.list_video_text));
		assertEquals("2014-05-13", text(e, R.id.list_video_date));
		assertEquals("04:53:20 PM", text(e, R.id.list_video_time));
		assertEquals("00:01:05", text(e, R.id.list_video_duration));
		assertEquals("01:02:05", text(n, R.id.list_video_duration));
		// For phone files, emergency follows the EMG prefix: the overlay is visible for EMG and
		// INVISIBLE, not GONE, for NRM.
		assertEquals(View.VISIBLE, e.findViewById(R.id.emergOverlayView).getVisibility());
		assertEquals(View.INVISIBLE, n.findViewById(R.id.emergOverlayView).getVisibility());
		// Only the EMG video has a .jpeg beside it, so only its row shows an image.
		assertNotNull(((ImageView) e.findViewById(R.id.list_video_image)).getDrawable());
		assertNull(((ImageView) n.findViewById(R.id.list_video_image)).getDrawable());

		e.performClick();
		Intent i = shadowOf(ctl.get()).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
		// A phone video is handed to the player as the File itself in localFilePath.
		assertEquals(emg, i.getSerializableExtra("localFilePath"));
		ActivityController<VideoPlayerActivity> p = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup();
		try {
			VideoView vv = (VideoView) p.get().findViewById(R.id.surface_view);
			assertEquals(emg.getAbsolutePath(), shadowOf(vv).getVideoPath());
			assertTrue(vv.isPlaying());
			assertEquals("2014-05-13/EMG", ((TextView) p.get().findViewById(R.id.titleText)).getText().toString());
		} finally {
			p.pause().stop().destroy();
		}
	}

	@Test
	public void phoneVideoWithoutADurationIsListedWithoutOne() throws Exception {
		local(NRM + ".mp4");
		// Clearing the registered metadata leaves no duration for the file; the row must still
		// appear, with an empty duration text.
		ShadowMediaMetadataRetriever.reset(); // the host's decoder finds no duration in it
		start();
		assertTrue(waitFor(() -> row(NRM + ".mp4") != null, 10));
		assertEquals("", text(row(NRM + ".mp4"), R.id.list_video_duration));
	}

	@Test
	public void cameraVideosFetchThumbnailAndDetailsPerRowAndFallBackWhenTheConnectionDrops() throws Exception {
		File dir = tmp.newFolder();
		put(dir, EMG, true);
		put(dir, NRM, true);
		cam = new CameraStandIn(dir);
		start();
		connect(cam);
		// Each row fetches its own details and thumbnail, so both rows are waited on separately.
		assertTrue(waitFor(() -> loaded(EMG) && loaded(NRM), 10));
		View e = row(EMG), n = row(NRM);
		// A camera video's title is the bare name, while a phone video's title gets the day folder
		// prefix.
		assertEquals(EMG, text(e, R.id.list_video_text));
		assertEquals("2014-05-13", text(e, R.id.list_video_date));
		assertEquals("04:55:00 PM", text(n, R.id.list_video_time));
		assertEquals("01:02:05", text(n, R.id.list_video_duration));
		assertEquals(View.VISIBLE, e.findViewById(R.id.emergOverlayView).getVisibility());
		assertEquals(View.INVISIBLE, n.findViewById(R.id.emergOverlayView).getVisibility());
		assertNotNull(((ImageView) n.findViewById(R.id.list_video_image)).getDrawable());

		// After the camera closes, the camera button must disable and the list must switch back to
		// the local videos option.
		cam.close();
		assertTrue(waitFor(() -> !view(R.id.cameraVideos).isEnabled(), 20));
		assertEquals(R.id.localVideos, ((android.widget.RadioGroup) view(R.id.videoType)).getCheckedRadioButtonId());
	}

	@Test
	public void failedListShowsTheErrorAndRetryFetchesAgain() throws Exception {
		cam = new CameraStandIn(tmp.newFolder());
		start();
		// The camera is announced and then closed before camera videos are chosen, so the fragment
		// holds an address but the list request fails.
		cam.announce("CR56", "1.0.00");
		assertTrue(waitFor(() -> cam.address().equals(frag.ipAddress), 45));
		cam.close();
		view(R.id.cameraVideos).performClick();
		assertTrue(waitFor(() -> view(R.id.errorLayout).getVisibility() == View.VISIBLE, 5));
		assertEquals(frag.getResources().getString(R.string.failed_to_get_video_list), ((TextView) view(R.id.errorMessage)).getText().toString());

		File dir = tmp.newFolder();
		put(dir, EMG, true);
		cam = new CameraStandIn(dir);
		cam.announce("CR56", "1.0.00");
		assertTrue(waitFor(() -> cam.address().equals(frag.ipAddress), 10));
		view(R.id.errorRetry).performClick();
		// Retry hides the error layout at once, before its fetch completes.
		assertEquals(View.INVISIBLE, view(R.id.errorLayout).getVisibility());
		assertTrue(waitFor(() -> loaded(EMG), 10));
		// count reads the new camera's requests, so exactly one list fetch followed the retry.
		assertEquals(1, count("GET /cgi-bin/api/video/names"));
	}

	@Test
	public void tapLoadsWhatIsMissingThenOpensThePlayerOnTheCameraUrl() throws Exception {
		File dir = tmp.newFolder();
		put(dir, EMG, true);
		put(dir, NRM, false);
		cam = new CameraStandIn(dir);
		start();
		connect(cam);
		// NRM has no thumbnail on the camera, so its row waits only for details and for
		// downloading to settle; the extra second lets any late thumbnail attempt finish.
		assertTrue(waitFor(() -> loaded(EMG) && row(NRM) != null && video(NRM).details != null && !video(NRM).downloading, 10));
		waitFor(() -> false, 1);
		assertNull(video(NRM).thumbnail);
		assertFalse(video(NRM).downloading);
		// fetching details alone leaves a thumbnail free to be asked for
		Video fresh = new Video(NRM);
		// A fresh Video passed through the adapter callback shows that a details request sets and
		// then clears getting_details without touching downloading.
		frag.OnVideoListAdapterRequestDetails(fresh);
		assertTrue(waitFor(() -> fresh.details != null && !fresh.getting_details, 5));
		assertFalse(fresh.downloading);

		// The thumbnail now exists on the camera. The first tap must fetch it, adding one
		// thumbnail request, and must not open the player.
		jpeg(new File(dir, "videos/" + NRM + ".jpg"));
		int asked = count("GET /cgi-bin/api/video/thumbnail/" + NRM);
		row(NRM).performClick();
		assertTrue(waitFor(() -> loaded(NRM), 5));
		assertEquals(asked + 1, count("GET /cgi-bin/api/video/thumbnail/" + NRM));
		assertNull(shadowOf(ctl.get()).getNextStartedActivity());

		// A second tap on the now loaded row opens the player with the camera URL: address,
		// /videos/, then the name plus .mp4.
		row(NRM).performClick();
		Intent i = shadowOf(ctl.get()).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
		String url = "http://" + cam.address() + "/videos/" + NRM + ".mp4";
		assertEquals(url, i.getStringExtra("url"));
		ActivityController<VideoPlayerActivity> p = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup();
		try {
			VideoView vv = (VideoView) p.get().findViewById(R.id.surface_view);
			assertEquals(url, shadowOf(vv).getVideoURIString());
			assertTrue(vv.isPlaying());
			assertEquals(NRM, ((TextView) p.get().findViewById(R.id.titleText)).getText().toString());
		} finally {
			p.pause().stop().destroy();
		}
	}

	@Test
	public void longPressOrSwipeAsksAndYesDeletesWhileNoKeeps() throws Exception {
		File emg = local(EMG + ".mp4"), nrm = local(NRM + ".mp4"), thumb = local(EMG + ".jpeg");
		start();
		assertTrue(waitFor(() -> row(EMG + ".mp4") != null && row(NRM + ".mp4") != null, 10));
		// Long press asks for confirmation, and No must keep both the file and the row.
		row(NRM + ".mp4").performLongClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(nrm.exists());
		assertNotNull(row(NRM + ".mp4"));

		View e = row(EMG + ".mp4");
		long t = SystemClock.uptimeMillis();
		// A horizontal drag from x 10 to 300 over 40 ms, with only 4 px of vertical travel, counts
		// as a swipe and brings up the same confirmation.
		e.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		e.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 22, 0));
		e.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 24, 0));
		answer(AlertDialog.BUTTON_POSITIVE);
		// Deleting a phone video removes its .jpeg thumbnail as well.
		assertFalse(emg.exists());
		assertFalse(thumb.exists());
		assertNull(row(EMG + ".mp4"));

		File dir = tmp.newFolder();
		put(dir, EMG, true);
		put(dir, NRM, true);
		cam = new CameraStandIn(dir);
		// The camera connects into the fragment that is already running, and the list switches to
		// camera videos.
		connect(cam);
		assertTrue(waitFor(() -> loaded(EMG) && loaded(NRM), 10));
		row(EMG).performLongClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitFor(() -> row(EMG) == null, 5));
		// Yes on a camera video has the camera remove the file from its folder.
		assertFalse(new File(dir, "videos/" + EMG + ".mp4").exists());

		// the camera no longer has it: the delete fails and says so
		for (String ext : new String[] { ".mp4", ".jpg", ".properties" })
			new File(dir, "videos/" + NRM + ext).delete();
		row(NRM).performLongClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		// Polled because the result comes back from the camera later; String.valueOf copes with a
		// dialog that has no message.
		assertTrue(waitFor(() -> frag.getResources().getString(R.string.delete_failed).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5));
		assertNotNull(row(NRM));
	}
}
