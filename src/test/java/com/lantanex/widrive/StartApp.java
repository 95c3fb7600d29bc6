/*
 * Runs the whole app against a CameraStandIn and an AssistServerStandIn over a temporary folder.
 * The folder holds a camera status, two videos with properties and coloured thumbnails, and one
 * settings XML per section. The test steps through the start dialogs, the camera search and each
 * tab. At each step, shot draws the window and any dialogs that are showing into
 * target/screens/<name>.png and prints their visible texts. Time moves through idle, which sleeps
 * and then runs 100 ms of main looper work, so network threads and UI callbacks both make
 * progress.
 */
package com.lantanex.widrive;

import android.app.*;
import android.graphics.*;
import android.view.*;
import android.widget.*;
import java.io.*;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import standin.*;

/** Runs the app on the stand-ins; prints each screen's texts and draws it to target/screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = { StartApp.RealTabHost.class, StartApp.RealTabSpec.class })
public class StartApp {
	/** Robolectric's TabHost shadow puts the tab indicators over the content: these keep the real TabHost. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// Groups of four: a section name, then three item strings. Each string starts inside the type
	// attribute's quotes and leaves the closing quote to the wrapper. Joining with "'/><item
	// type='" and wrapping therefore yields three complete item elements, for example <item
	// type='bool' name='Speed_Alert' value='0'/>.
	static final String[] SETTINGS = {
		"camera", "bool' name='Auto_Record' value='1", "int' name='Volume' value='5' min='0' max='10", "enum' name='Resolution' value='1080p' vals='720p,1080p",
		"system", "string' name='WiFi_SSID' value='DashCam' minlen='1' maxlen='32", "datetime' name='Date_Time' value='2024-05-01 12:00:00", "enum' name='Units' value='km/h' vals='km/h,mph",
		"alert", "bool' name='Speed_Alert' value='0", "int' name='Speed_Limit' value='120' min='30' max='200", "enum' name='Sound' value='Beep' vals='Beep,Voice",
		"cloud", "bool' name='Cloud_Upload' value='0", "string' name='User' value='driver' minlen='0' maxlen='32", "int' name='Interval' value='10' min='1' max='60",
		"ldws", "bool' name='LDWS' value='1", "roi_trapezium' name='Lane_Area' value='80,300,560,300,400,200,240,200", "roi_horz_hood' name='Horizon_Hood' value='200,420" };

	@Test
	public void start() throws Exception {
		File dir = Files.createTempDirectory("camera").toFile();
		new File(dir, "settings/api/settings").mkdirs();
		new File(dir, "videos").mkdirs();
		write(new File(dir, "status.properties"), "gpsassist=1714560000\nfix=3\nsdcap=31260\nsdfree=18420\ntemp=41\nfw=1.0.00\nmodel=CR56\ncalibrated=yes\nbattery=80\nrecording=1\n");
		for (String v : new String[] { "EMG-1714561200", "NRM-1714560000" }) {
			write(new File(dir, "videos/" + v + ".mp4"), "placeholder video");
			// substring(4) drops the three-letter prefix and the dash, leaving the seconds
			// timestamp; the EMG prefix marks emergency 1.
			write(new File(dir, "videos/" + v + ".properties"), "duration=90000\ntimestamp=" + v.substring(4) + "\nemergency=" + (v.startsWith("EMG") ? 1 : 0));
			Bitmap b = Bitmap.createBitmap(96, 54, Bitmap.Config.ARGB_8888);
			// Opaque red for emergency and blue for normal makes the two thumbnails easy to tell
			// apart in the shots.
			b.eraseColor(v.startsWith("EMG") ? 0xffcc3333 : 0xff3366cc);
			try (FileOutputStream out = new FileOutputStream(new File(dir, "videos/" + v + ".jpg"))) {
				b.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		}
		// i steps by 4, so SETTINGS[i] is always a section name; five sections give five files
		// named after them.
		for (int i = 0; i < SETTINGS.length; i += 4)
			write(new File(dir, "settings/api/settings/" + SETTINGS[i] + ".xml"), "<settings preset='0'><section name='" + SETTINGS[i]
					+ "'><item type='" + String.join("'/><item type='", SETTINGS[i + 1], SETTINGS[i + 2], SETTINGS[i + 3]) + "'/></section></settings>\n");
		File alp = new File(dir, "current_14d.alp");
		write(alp, "assist data");
		AssistServerStandIn gps = new AssistServerStandIn(alp, 80);
		CameraStandIn cam = new CameraStandIn(dir);
		ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class).setup();
		try {
			TabActivity a = c.get();
			// Ten idles, about a second, give the startup dialogs time to appear before the first
			// shot.
			idle(10);
			shot(a, "0-warning");
			// Presses the positive button on every alert that is showing, which clears the start
			// warning.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof AlertDialog)
					((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(1);
			shot(a, "0-searching");
			cam.announce("CR56", "1.0.00");
			// Up to 200 rounds, about 20 s, while the search dialog with its cancel button is
			// showing.
			for (int i = 0; i < 200 && searching(); i++)
				idle(1);
			Assert.assertFalse("camera not found", searching());
			TabHost tabs = (TabHost) a.findViewById(android.R.id.tabhost);
			for (int t = 0; t < 3; t++) {
				tabs.setCurrentTab(t);
				// Thirty idles give each tab about 3 s to load; the file name joins the tab's
				// index from 1 with its tag.
				idle(30);
				shot(a, (t + 1) + "-" + tabs.getCurrentTabTag());
			}
		} finally {
			c.pause().stop().destroy();
			cam.close();
			gps.close();
		}
	}

	static boolean searching() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.cancelSearchButton) != null)
				return true;
		return false;
	}

	static void idle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			Thread.sleep(100);
			// Sleeping in real time first lets worker threads answer; then the looper clock moves
			// 100 ms and runs what is due.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	static void shot(TabActivity a, String name) throws Exception {
		// The activity's decor view sets the bitmap size, and each showing dialog's window is
		// drawn over it.
		List<View> views = new ArrayList<View>(List.of(a.getWindow().getDecorView()));
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				views.add(d.getWindow().getDecorView());
		int w = views.get(0).getWidth(), h = views.get(0).getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		StringBuilder sb = new StringBuilder("== " + name + ":");
		for (View v : views) {
			canvas.save();
			// Centres each view: a 300 px wide dialog on the 540 px wide screen (360dp at hdpi) is
			// shifted right by 120.
			canvas.translate((w - v.getWidth()) / 2, (h - v.getHeight()) / 2);
			v.draw(canvas);
			canvas.restore();
			texts(v, sb.append(v == views.get(0) ? "" : " | dialog:"));
		}
		System.out.println(sb);
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void texts(View v, StringBuilder sb) {
		// Views that are not VISIBLE are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" [").append(((TextView) v).getText()).append(']');
		// The loop condition also ends at once for a view that is not a ViewGroup.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), sb);
	}

	static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}
}
