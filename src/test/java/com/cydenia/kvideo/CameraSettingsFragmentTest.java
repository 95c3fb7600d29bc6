/*
 * Robolectric tests of the camera settings tab. They run TabActivity against a CameraStandIn built
 * on a temporary folder: the tests write its status and settings XML files, and later read those
 * files back to see what was posted. setUp writes the status file, builds the activity and
 * switches to the settings tab. Each test connects through an announcement, opens a page by its
 * menu row and acts on rows through the helpers. It then checks the lists, dialogs, requests
 * recorded by the CameraStandIn and rewritten files. Replies arrive on other threads, so waitFor
 * polls while pumping the main looper.
 */
package com.cydenia.kvideo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lantanex.widrive.TabActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsFragmentTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStandIn cam;
	private ActivityController<TabActivity> ctl;
	private TabActivity a;
	private FragmentManager fm;

	@Before
	public void setUp() throws Exception {
		// These values are the ones systemInformationShowsCameraStatus checks: fix 3 reads as 3D,
		// and battery 0 reads as charging.
		Files.writeString(new File(tmp.getRoot(), "status.properties").toPath(), "gpsassist=1700000000\nfix=3\n"
				+ "sdcap=8000000000\nsdfree=2000000000\ntemp=41\nfw=1.2.3\nmodel=CR56\ncalibrated=yes\nbattery=0\n");
		cam = new CameraStandIn(tmp.getRoot());
		ctl = Robolectric.buildActivity(TabActivity.class).setup();
		a = ctl.get();
		fm = a.getSupportFragmentManager();
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// Runs the pending fragment transactions, so "Tab3" exists before any test asks for it.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		ctl.pause().stop().destroy();
		cam.close();
	}

	private static boolean waitFor(BooleanSupplier ok, int seconds) throws InterruptedException {
		// Polls every 50 ms until the time is up, idling the main looper each round so posted
		// callbacks run before the check. The 1000L keeps the deadline arithmetic in long; a
		// timeout returns false for the caller's assert.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			if (ok.getAsBoolean())
				return true;
		}
		return false;
	}

	private RootSettingsFragment root() {
		return (RootSettingsFragment) fm.findFragmentByTag("Tab3");
	}

	private void connect() throws Exception {
		cam.announce("CR56", "1.0.00");
		// The connection counts as made once the root fragment holds the address the CameraStandIn
		// announced; this can take up to 60 s.
		assertTrue(waitFor(() -> cam.address().equals(root().ipAddress), 60));
	}

	private void write(String api, String items) throws Exception {
		// Each settings page reads the file named after its api, the same name that appears in the
		// request paths checked below.
		File f = new File(tmp.getRoot(), "settings/api/settings/" + api + ".xml");
		f.getParentFile().mkdirs();
		// Wraps the given items in one section "S" with preset 1.
		Files.writeString(f.toPath(), "<settings preset=\"1\"><section name=\"S\">" + items + "</section></settings>");
	}

	private String file(String api) throws Exception {
		return Files.readString(new File(tmp.getRoot(), "settings/api/settings/" + api + ".xml").toPath());
	}

	private View view(String tag) {
		return fm.findFragmentByTag(tag).getView();
	}

	private ListView list() {
		return (ListView) view("CameraSettings").findViewById(R.id.settingsListView);
	}

	private TextView error() {
		return (TextView) view("CameraSettings").findViewById(R.id.errorMessage);
	}

	private void click(ListView lv, int pos) {
		// Hands the list a freshly inflated row so its item-click handling runs, then idles so any
		// fragment it opens is committed.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, 0);
		ShadowLooper.idleMainLooper();
	}

	private ListView open(int row) throws Exception {
		click(root().getListView(), row);
		// A page is ready once either its list has an adapter or its error text is visible.
		assertTrue(waitFor(() -> list().getAdapter() != null || error().getVisibility() == View.VISIBLE, 10));
		return list();
	}

	/**
	 * Scans the adapter rows, skipping section rows, which are not HashMaps; -1 means the name is
	 * absent, and later calls with it fail.
	 */
	private int pos(String name) {
		CameraSettingsAdapter sa = (CameraSettingsAdapter) list().getAdapter();
		for (int i = 0; i < sa.getCount(); i++)
			if (sa.extractActualObject(i) instanceof HashMap && name.equals(item(i).get("name")))
				return i;
		return -1;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, String> item(int pos) {
		return (HashMap<String, String>) ((CameraSettingsAdapter) list().getAdapter()).extractActualObject(pos);
	}

	private String text(ListView lv, int pos, int id) {
		// Inflates a new row each time, so the text reflects the adapter's current data rather
		// than a stale view.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	private String alert() {
		// Reads the most recently created alert dialog; this fails if no alert has been shown yet.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void toggle(String name) {
		// Clicks the toggle in a freshly built row for the named item, then idles so its dialog or
		// request starts.
		list().getAdapter().getView(pos(name), null, list()).findViewById(R.id.toggleButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void tap(View v, int id) {
		v.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void menuRowsNeedConnectionExceptSystemInformation() {
		ListView lv = root().getListView();
		// Six menu rows: the first five need a connection, and the last opens system information.
		assertEquals(6, lv.getAdapter().getCount());
		assertEquals("Camera Settings", text(lv, 0, R.id.list_item_entry_title));
		for (int i = 0; i < 5; i++) {
			// Comparing with the dialog shown before proves that each click produced a new alert.
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			click(lv, i);
			assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(a.getString(R.string.please_connect_to_wifi), alert());
		}
		assertNull(fm.findFragmentByTag("CameraSettings"));
		click(lv, 5);
		ListView info = ((ListFragment) fm.findFragmentByTag("SystemInfoSettings")).getListView();
		// Without a camera, only the no-status row and the app version "1.0" are listed.
		assertEquals(2, info.getAdapter().getCount());
		assertEquals(a.getString(R.string.no_camera_status), text(info, 0, R.id.list_item_entry_title));
		assertEquals("1.0", text(info, 1, R.id.list_item_entry_summary));
	}

	@Test
	public void settingsListInSectionsOrErrorText() throws Exception {
		Files.createDirectories(new File(tmp.getRoot(), "settings/api/settings").toPath());
		Files.writeString(new File(tmp.getRoot(), "settings/api/settings/camera.xml").toPath(), "<settings preset=\"2\">"
				+ "<section name=\"Video\"><item type=\"enum\" name=\"Frame_Rate\" value=\"30\" vals=\"15,30\"/></section>"
				+ "<section name=\"Audio\"><item type=\"bool\" name=\"Mic\" value=\"1\"/></section></settings>");
		// alert.xml is deliberately cut off, so opening row 2 must show the XML parsing error.
		Files.writeString(new File(tmp.getRoot(), "settings/api/settings/alert.xml").toPath(), "<settings><section");
		connect();
		ListView lv = open(0);
		// Two section headers plus two items; the item names are shown with underscores turned
		// into spaces.
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals("Video", text(lv, 0, R.id.list_item_section_text));
		assertEquals("Frame Rate", text(lv, 1, R.id.list_item_entry_title));
		assertEquals("30", text(lv, 1, R.id.list_item_entry_summary));
		assertEquals("Audio", text(lv, 2, R.id.list_item_section_text));
		assertTrue(((android.widget.ToggleButton) lv.getAdapter().getView(3, null, lv).findViewById(R.id.toggleButton)).isChecked());

		fm.popBackStackImmediate();
		open(2);
		assertEquals(a.getString(R.string.xml_parsing_error), error().getText().toString());
		fm.popBackStackImmediate();
		open(3); // no such settings on the camera
		assertEquals(a.getString(R.string.connection_error), error().getText().toString());
	}

	@Test
	public void enumChoicePostsAndRefusalRestores() throws Exception {
		write("camera", "<item type=\"enum\" name=\"Resolution\" value=\"720p\" vals=\"480p,720p,1080p\"/>"
				+ "<item type=\"enum\" name=\"Locked\" value=\"A\" vals=\"A,B\" reply=\"403\"/>");
		connect();
		click(open(0), pos("Resolution"));
		ListView choices = (ListView) view("settingsPop").findViewById(R.id.settingsListView);
		assertEquals(3, choices.getAdapter().getCount());
		for (int i = 0; i < 3; i++)
			assertEquals(i == 1, choices.getAdapter().getView(i, null, choices).findViewById(R.id.tick).getVisibility() == View.VISIBLE);
		click(choices, 2);
		assertTrue(waitFor(() -> {
			try { return file("camera").contains("value=\"1080p\""); } catch (Exception e) { return false; }
		}, 10));
		assertEquals("1080p", text(list(), pos("Resolution"), R.id.list_item_entry_summary));

		click(list(), pos("Locked"));
		click((ListView) view("settingsPop").findViewById(R.id.settingsListView), 1);
		// the camera refuses (403): once it has answered, the old value is back
		assertTrue(waitFor(() -> cam.requests().stream().filter(r -> r.startsWith("POST /cgi-bin/api/settings/camera")).count() == 2
				&& "A".equals(item(pos("Locked")).get("value")), 10));
		assertEquals("A", text(list(), pos("Locked"), R.id.list_item_entry_summary));
	}

	@Test
	public void switchesAndSlidersPostWithWarningsReloadAndReconnect() throws Exception {
		write("system", "<item type=\"int\" name=\"Volume\" value=\"5\" min=\"0\" max=\"10\"/>"
				+ "<item type=\"bool\" name=\"Auto_Record\" value=\"0\" warning=\"YES\"/>"
				+ "<item type=\"bool\" name=\"Night_Mode\" value=\"0\" reply=\"205\"/>"
				+ "<item type=\"bool\" name=\"Wifi_Mode\" value=\"0\" reply=\"204\" warning_after=\"Reconnect now.\"/>");
		connect();
		ListView lv = open(1);
		SeekBar sb = (SeekBar) lv.getAdapter().getView(pos("Volume"), null, lv).findViewById(R.id.seekBar);
		// Counts the dialogs already showing, so the check below sees only dialogs added by the
		// slider changes.
		long shown = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
		// a second change within the first one's two seconds: once both are done, no "applying" dialog stays
		for (int v : new int[] { 3, 8 }) {
			sb.setProgress(v);
			// setProgress alone does not end a drag, so the stop-tracking callback that triggers
			// the post is invoked by hand.
			shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
			assertTrue(waitFor(() -> {
				try { return file("system").contains("name=\"Volume\" value=\"" + v + "\""); } catch (Exception e) { return false; }
			}, 10));
		}
		// Moves the clock past the two-second window of the last change.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(shown, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

		toggle("Auto_Record");
		// warning="YES" asks for confirmation first; the negative button leaves the value at "0".
		assertEquals("Are you sure you want to change \"Auto Record\"", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("0", item(pos("Auto_Record")).get("value"));

		Object before = lv.getAdapter();
		toggle("Night_Mode");
		// reply 205 makes the page reload, which replaces the adapter; the two GETs are the first
		// load and the reload.
		assertTrue(waitFor(() -> lv.getAdapter() != before && lv.getAdapter() != null, 10));
		assertEquals("1", item(pos("Night_Mode")).get("value"));
		assertEquals(2, cam.requests().stream().filter(r -> r.startsWith("GET /cgi-bin/api/settings/system")).count());

		toggle("Wifi_Mode");
		// reply 204 with warning_after closes the settings page and shows that text; its positive
		// button opens the dialog holding cancelSearchButton.
		assertTrue(waitFor(() -> "Reconnect now.".equals(alert()), 10));
		assertNull(fm.findFragmentByTag("CameraSettings"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(com.lantanex.widrive.R.id.cancelSearchButton));
	}

	@Test
	public void textDateAndRoiEditorsPostTheirValues() throws Exception {
		write("ldws", "<item type=\"string\" name=\"WiFi_SSID\" value=\"cam\" minlen=\"3\" maxlen=\"8\"/>"
				+ "<item type=\"datetime\" name=\"Clock\" value=\"2020-01-02 03:04:05\"/>"
				+ "<item type=\"roi_trapezium\" name=\"Lane\" value=\"1,2,3,4,5,6,7,8\"/>"
				+ "<item type=\"roi_horz_hood\" name=\"Horizon\" value=\"100,200\"/>");
		connect();
		click(open(4), pos("WiFi_SSID"));
		View v = view("settingsString");
		EditText et = (EditText) v.findViewById(R.id.editText1);
		assertEquals("cam", et.getText().toString());
		// The warning below shows that '#' is dropped: "ab" is shorter than the minimum of 3.
		et.setText("a#b");
		tap(v, R.id.sendButton);
		assertEquals("The text must be at least 3 characters long.", alert());
		et.setText("my?cam12345");
		// '?' is filtered out and the rest is capped at maxlen 8.
		assertEquals("mycam123", et.getText().toString());
		tap(v, R.id.sendButton);
		assertEquals("mycam123", text(list(), pos("WiFi_SSID"), R.id.list_item_entry_summary));

		click(list(), pos("Clock"));
		v = view("datetime");
		DatePicker dp = (DatePicker) v.findViewById(R.id.datePicker);
		assertEquals(2020, dp.getYear());
		// DatePicker months are zero-based, so 5 is June; together with the hour and minute this
		// gives "2021-06-07 08:09:00", with seconds at 00.
		dp.updateDate(2021, 5, 7);
		((TimePicker) v.findViewById(R.id.timePicker)).setCurrentHour(8);
		((TimePicker) v.findViewById(R.id.timePicker)).setCurrentMinute(9);
		tap(v, R.id.ok);

		click(list(), pos("Lane"));
		v = view("settingsROI");
		et = (EditText) v.findViewById(R.id.editText1);
		// Three numbers are rejected for a trapezium, which is written as eight.
		et.setText("1,2,3");
		tap(v, R.id.saveButton);
		assertEquals(a.getString(R.string.ldws_align_help), alert());
		et.setText("10,20,30,40,50,60,70,80");
		tap(v, R.id.saveButton);

		click(list(), pos("Horizon"));
		v = view("settingsROI");
		assertEquals(a.getString(R.string.ldws_align_horizon), ((TextView) v.findViewById(R.id.helpText)).getText().toString());
		// Cancelling the Horizon editor posts nothing, which keeps the POST count at 3.
		tap(v, R.id.cancel);
		assertTrue(waitFor(() -> {
			try {
				String f = file("ldws");
				return f.contains("value=\"mycam123\"") && f.contains("value=\"2021-06-07 08:09:00\"")
						&& f.contains("value=\"10,20,30,40,50,60,70,80\"");
			} catch (Exception e) { return false; }
		}, 15));
		// The string, date and Lane edits each post once.
		assertEquals(3, cam.requests().stream().filter(r -> r.startsWith("POST")).count());
	}

	@Test
	public void systemInformationShowsCameraStatus() throws Exception {
		connect();
		// Waits up to 40 s for a polled status to arrive, showing the recorded requests if it
		// never does.
		assertTrue(cam.requests().toString(), waitFor(() -> root().status != null && cam.address().equals(root().ipAddress), 40));
		// an announcement carries no status: the last polled one stays
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("localPingBroadcastConstant")
				.putExtra("connected", true).putExtra("address", cam.address()));
		ShadowLooper.idleMainLooper();
		click(root().getListView(), 5);
		Fragment f = fm.findFragmentByTag("SystemInfoSettings");
		ListView info = ((ListFragment) f).getListView();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < info.getAdapter().getCount(); i++)
			rows.append(text(info, i, R.id.list_item_entry_title)).append('=').append(text(info, i, R.id.list_item_entry_summary)).append('\n');
		String s = rows.toString();
		assertTrue(s, s.startsWith("Last GPS assist=") && s.contains("2023"));
		assertTrue(s, s.contains("GPS fix=3D fix\n") && s.contains("Temperature=41 \u00b0C\n")
				&& s.contains("Model and firmware=CR56 1.2.3\n") && s.contains("Calibrated=yes\n")
				&& s.contains("Battery=Charging\n") && s.endsWith("App version=1.0\n"));
		// SD card is shown as free space, then capacity.
		assertTrue(s, s.contains("SD card (free / size)=2.00 GB / 8.00 GB\n"));
	}
}
