/*
 * Checks ViewFinderFragment, the Tab1 view, against a CameraStandIn. Once the camera is found, a
 * StreamView plays its rtsp stream2 URL. A player error or completion replaces that StreamView
 * with a new playing one. A disconnected ping removes it and shows the searching layout again.
 * Other tests count disconnected status pings up to the retry offer, and build the fragment with
 * battery and recording arguments to check the battery icon and the record request.
 */
package com.cydenia.kvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantanex.widrive.TabActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class ViewFinderFragmentTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStandIn cam;
	private ActivityController<TabActivity> ctl;
	private String url;

	@Before
	public void setUp() throws Exception {
		File dir = tmp.getRoot();
		// The camera reports battery 60 and not recording; the status test expects the 60 icon
		// from this.
		Files.writeString(new File(dir, "status.properties").toPath(), "battery=60\nrecording=0\n");
		cam = new CameraStandIn(dir);
		url = "rtsp://" + cam.address() + "/stream2";
		// Registers the stream URL with ShadowMediaPlayer as 3600000 ms long with no preparation
		// delay, so preparing and starting it succeeds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	@After
	public void tearDown() {
		if (ctl != null)
			ctl.pause().stop().destroy();
		cam.close();
	}

	private View start() {
		ctl = Robolectric.buildActivity(TabActivity.class).setup();
		return ctl.get().getSupportFragmentManager().findFragmentByTag("Tab1").getView();
	}

	private static boolean waitFor(BooleanSupplier ok, int seconds) throws InterruptedException {
		// The same polling as in the other tests, but it runs what is due on the main looper
		// without advancing its clock, checking every 100 ms until the deadline.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			if (ok.getAsBoolean())
				return true;
		}
		return false;
	}

	private static StreamView stream(View root) {
		// The StreamView is looked for by type among the children of relativeLayout1; null means
		// no stream is shown.
		ViewGroup box = (ViewGroup) root.findViewById(R.id.relativeLayout1);
		for (int i = 0; i < box.getChildCount(); i++)
			if (box.getChildAt(i) instanceof StreamView)
				return (StreamView) box.getChildAt(i);
		return null;
	}

	private static boolean playing(StreamView sv) {
		// Only STARTED in the player's shadow counts as playing; a released player, with _player
		// null, does not.
		return sv != null && sv._player != null && shadowOf(sv._player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	private void ping(String action, boolean connected) {
		LocalBroadcastManager.getInstance(ctl.get()).sendBroadcast(
				new Intent(action).putExtra("connected", connected).putExtra("address", ""));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void connectPlaysStreamReopensFailedAndStoppedAndDisconnectCloses() throws Exception {
		View root = start();
		View searching = root.findViewById(R.id.searchingLayout);
		cam.announce("CR56", "1.0.00");
		assertTrue(waitFor(() -> playing(stream(root)), 30));
		StreamView sv = stream(root);
		assertEquals(DataSource.toDataSource(url), shadowOf(sv._player).getDataSource());
		assertEquals(View.INVISIBLE, searching.getVisibility());

		// An error must release the player, leaving the old view's _player null, and a new stream
		// must start.
		shadowOf(sv._player).invokeErrorListener(1, 0);
		assertTrue(waitFor(() -> playing(stream(root)), 5));
		assertNull(sv._player);
		sv = stream(root);
		// Completion also leads to a new StreamView, seen here as a different object.
		shadowOf(sv._player).invokeCompletionListener();
		assertTrue(waitFor(() -> playing(stream(root)), 5));
		assertNotSame(sv, stream(root));

		// Announcing stops first, so no later announcement reconnects after the disconnect ping.
		cam.stopAnnouncing();
		ping("localPingBroadcast", false);
		assertNull(stream(root));
		assertEquals(View.VISIBLE, searching.getVisibility());
	}

	@Test
	public void everyFourthDisconnectedStatusOffersRetry() throws Exception {
		// Searchers of earlier tests end within ~13 s; their late "disconnected" would add to the count.
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
				.noneMatch(e -> e.getClassName().startsWith(CameraSearcherRunnable.class.getName())), 20);
		View root = start();
		View retry = root.findViewById(R.id.retryButton);
		View progress = root.findViewById(R.id.searchingProgress);
		TextView text = (TextView) root.findViewById(R.id.searchingText);
		// Three disconnected pings leave retry hidden; the fourth shows it, hides the progress and
		// asks the user to connect to WiFi.
		for (int i = 0; i < 4; i++) {
			assertEquals(View.GONE, retry.getVisibility());
			ping("localPingBroadcastConstant", false);
		}
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(ctl.get().getString(R.string.please_connect_to_wifi), text.getText().toString());
		// Retry goes back to the searching state.
		retry.performClick();
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(ctl.get().getString(R.string.searching), text.getText().toString());
	}

	@Test
	public void statusShowsBatteryAndRecordButtonTogglesRecording() throws Exception {
		start();
		Bundle args = new Bundle();
		args.putString("display_battery", "yes");
		args.putString("recording", "yes");
		// A separate instance with display_battery and recording set to "yes" replaces the tab
		// content, so these arguments apply.
		Fragment f = Fragment.instantiate(ctl.get(), ViewFinderFragment.class.getName(), args);
		ctl.get().getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, f).commit();
		ctl.get().getSupportFragmentManager().executePendingTransactions();
		View root = f.getView();
		View record = root.findViewById(R.id.startStopRecordButton);
		// Record stays hidden until a status arrives.
		assertEquals(View.INVISIBLE, record.getVisibility());
		cam.announce("CR56", "1.0.00");
		assertTrue(waitFor(() -> root.findViewById(R.id.battery60).getVisibility() == View.VISIBLE, 40));
		// Only the icon for the reported level shows; the other levels and the charging icon are
		// GONE.
		for (int id : new int[] { R.id.battery20, R.id.battery40, R.id.battery80, R.id.battery100, R.id.batterycharge })
			assertEquals(View.GONE, root.findViewById(id).getVisibility());
		assertEquals(View.VISIBLE, record.getVisibility());
		record.performClick();
		// Pressing record sends the remote record request to the camera.
		assertTrue(waitFor(() -> cam.requests().contains("GET /cgi-bin/api/remote/record"), 10));
	}
}
