/*
 * Robolectric tests that drive TabActivity and CameraSearcherRunnable against a local camera HTTP
 * server (CameraStandIn) and, in one test, a GPS-assist server (AssistServerStandIn), checking
 * dialogs, connection, firmware-update broadcasts and assist upload. setUp gives every test a
 * fresh camera over a temporary folder whose status.properties it serves, and tearDown closes the
 * camera and takes any activity in c through pause, stop and destroy. The searcher and servers run
 * on real threads, so tests poll with until, which idles the main looper before each check so work
 * posted to the main thread, such as LocalBroadcastManager deliveries, gets run. Results are read
 * from the camera's request log, ping broadcasts collected in pings, and ShadowLog output.
 */
package com.lantanex.widrive;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabHost;

import com.cydenia.kvideo.CameraRequestHelper;
import com.cydenia.kvideo.CameraSearcherRunnable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.AssistServerStandIn;
import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {
	/**
	 * The camera's data root, and in the resume test also the home of the .alp file the assist
	 * server sends; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Left null by olderFirmwareAsksForAnUpdateOnce, which runs the searcher without an activity;
	 * tearDown checks for that.
	 */
	private ActivityController<TabActivity> c;
	private CameraStandIn cam;
	/**
	 * Every ping broadcast since setUp in arrival order, registered before any activity exists so
	 * none is missed; lastStatus reads it from the end.
	 */
	private List<Intent> pings;

	@Before
	public void setUp() throws Exception {
		// a searcher of an earlier test lets go of port 5000 first
		assertTrue(until(TabActivityTest::portFree, 30));
		pings = listen(CameraSearcherRunnable.LOCAL_PING_BROADCAST_CONSTANT);
		FileWriter w = new FileWriter(tmp.newFile("status.properties"));
		// The camera rereads this file on every status request, so model CR56A and fw 1.0.00 here
		// match what the tests announce.
		w.write("gpsassist=1000000000\nfix=3\nmodel=CR56A\nfw=1.0.00\nbattery=80\nrecording=0\n");
		w.close();
		cam = new CameraStandIn(tmp.getRoot());
	}

	@After
	public void tearDown() {
		// Both checks cover a setUp that failed before cam was built and a test that never built
		// an activity.
		if (cam != null)
			cam.close();
		if (c != null)
			c.pause().stop().destroy();
	}

	/**
	 * Returns a live list that the receiver appends to as intents are delivered on the main
	 * looper.
	 */
	private static List<Intent> listen(String action) {
		final List<Intent> got = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(action));
		return got;
	}

	/**
	 * Polls every 100 ms until cond holds or time runs out, returning false rather than throwing,
	 * so callers wrap it in assertTrue; seconds is widened before multiplying, e.g. 30 gives 30000
	 * ms, and until(() -> false, 1) is a plain one-second wait that still runs main-looper work.
	 */
	private static boolean until(BooleanSupplier cond, int seconds) throws InterruptedException {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean())
				return true;
		}
		return false;
	}

	/**
	 * True when port 5000, where CameraStandIn sends its announcements, can be bound;
	 * try-with-resources releases it at once.
	 */
	private static boolean portFree() {
		try (ServerSocket s = new ServerSocket(5000)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Scans newest first, so after a repeated search the latest dialog with a cancelSearchButton
	 * is returned; null when none has been shown.
	 */
	private static Dialog searchDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).findViewById(R.id.cancelSearchButton) != null)
				return shown.get(i);
		return null;
	}

	/**
	 * Only status GETs carrying TZ, utc and locale in that order count; a non-numeric utc or a
	 * missing parameter is not counted.
	 */
	private int statusRequests() {
		int n = 0;
		for (String r : cam.requests())
			if (r.matches("GET /cgi-bin/api/status\\?TZ=.+&utc=\\d+&locale=\\w+"))
				n++;
		return n;
	}

	/**
	 * Pings without a status extra are skipped; null until one with a status arrives.
	 */
	private CameraRequestHelper.CameraStatus lastStatus() {
		for (int i = pings.size() - 1; i >= 0; i--)
			if (pings.get(i).getSerializableExtra("status") != null)
				return (CameraRequestHelper.CameraStatus) pings.get(i).getSerializableExtra("status");
		return null;
	}

	@Test
	public void startWarnsAndSearchesUntilCancelled() throws Exception {
		c = Robolectric.buildActivity(TabActivity.class).setup();
		ShadowLooper.idleMainLooper();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(c.get().getString(R.string.startup_warning), org.robolectric.Shadows.shadowOf(warning).getMessage());
		Dialog search = searchDialog();
		assertTrue(search.isShowing());
		search.findViewById(R.id.cancelSearchButton).performClick();
		TabHost tabs = (TabHost) c.get().findViewById(android.R.id.tabhost);
		// Cancelling by button leaves the activity open and moves it to tab 1.
		assertEquals(1, tabs.getCurrentTab());
		assertFalse(search.isShowing());
		// back on the view finder with no camera: searching again, and cancelling closes the app
		tabs.setCurrentTab(0);
		search = searchDialog();
		assertTrue(search.isShowing());
		search.cancel();
		// Dialog.cancel delivers its cancel message through the main looper, so idling is needed
		// before isFinishing reflects it.
		ShadowLooper.idleMainLooper();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void onlyAnAnnouncingCR56IsConnected() throws Exception {
		c = Robolectric.buildActivity(TabActivity.class).setup();
		cam.announce("XY99", "9.9.99");
		// A refused model leaves the search dialog open.
		assertTrue(until(() -> ShadowLog.getLogsForTag("PingerRunnable").toString().contains("can't handle model: XY99"), 20));
		assertTrue(searchDialog().isShowing());
		// announce stops the previous announcer thread, so from here only CR56A messages reach the
		// searcher.
		cam.announce("CR56A", "1.0.00");
		assertTrue(until(() -> lastStatus() != null, 30));
		assertEquals("CR56A", lastStatus().model);
		assertFalse(searchDialog().isShowing());
		assertTrue(statusRequests() > 0);
		// the camera goes away: after a round with no announcement the app searches again
		cam.close();
		assertTrue(until(() -> searchDialog().isShowing(), 20));
	}

	@Test
	public void olderFirmwareAsksForAnUpdateOnce() throws Exception {
		List<Intent> updates = listen(CameraSearcherRunnable.CAMERA_FIRMWARE_UPDATE_REQUIRED_BROADCAST);
		CameraSearcherRunnable s = new CameraSearcherRunnable(RuntimeEnvironment.getApplication(), "CR56", "1.10.00");
		new Thread(s).start();
		try {
			cam.announce("CR56", "1.9.99");
			// More than three pieces means at least three handled messages, e.g. three occurrences
			// split into four, yet only one update broadcast is expected.
			assertTrue(until(() -> ShadowLog.getLogsForTag("PingerRunnable").toString().split("Got message").length > 3, 20));
			assertEquals(1, updates.size());
			assertEquals(cam.address(), updates.get(0).getStringExtra("address"));
			assertFalse(s.connected);
		} finally {
			// Cleared in finally so this happens even when an assertion fails; the next setUp
			// waits for port 5000 to come free.
			s.running = false;
		}
	}

	@Test
	public void resumeDownloadsGpsAssistAndUploadsItToTheCamera() throws Exception {
		File alp = new File(tmp.getRoot(), "current_14d.alp");
		AssistServerStandIn gps = new AssistServerStandIn(alp, 80);
		try {
			cam.announce("CR56A", "1.0.00");
			// Only create and start first, then wait for a status ping, so the camera is connected
			// before postCreate and resume run.
			c = Robolectric.buildActivity(TabActivity.class).create().start();
			assertTrue(until(() -> lastStatus() != null, 30));
			c.postCreate(null).resume().visible();
			// no file yet: the server answers 404, and nothing is saved or uploaded
			assertTrue(until(() -> !gps.requests().isEmpty(), 20));
			// One more second gives any save or upload after the 404 time to appear before the
			// file check.
			until(() -> false, 1);
			assertFalse(c.get().getFileStreamPath("ublox.alp").exists());
			Files.write(alp.toPath(), "ALP-DATA".getBytes());
			// Pausing and resuming starts a second download, now answered with the file.
			c.pause().resume();
			assertTrue(until(() -> cam.requests().contains("POST /cgi-bin/api/gps"), 20));
			// Exactly one download per resume: the 404 one and the successful one.
			assertEquals("[GET /current_14d.alp, GET /current_14d.alp]", gps.requests().toString());
			assertEquals("ALP-DATA", new String(Files.readAllBytes(c.get().getFileStreamPath("ublox.alp").toPath())));
			// CameraStandIn stores a POSTed assist body at gps/assist.alp, so this proves the
			// upload carried the downloaded bytes.
			assertEquals("ALP-DATA", new String(Files.readAllBytes(new File(tmp.getRoot(), "gps/assist.alp").toPath())));
		} finally {
			gps.close();
		}
	}

	@Test
	public void leavingTheAppStopsTheSearchAndComingBackRestartsIt() throws Exception {
		cam.announce("CR56A", "1.0.00");
		c = Robolectric.buildActivity(TabActivity.class).setup();
		assertTrue(until(() -> statusRequests() > 0, 30));
		c.pause().stop();
		// A free port after stop shows the searcher let go of its listener.
		assertTrue(until(TabActivityTest::portFree, 30));
		// Taken after stopping, so the next wait counts only requests made after restart.
		int n = statusRequests();
		c.restart().resume();
		assertTrue(until(() -> statusRequests() > n, 30));
	}
}
