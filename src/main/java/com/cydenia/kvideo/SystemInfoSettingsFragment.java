/*
 * Builds a read-only list of title and value rows from the camera status serialized into the
 * fragment's arguments, and always ends it with the app version. The rows are made once in
 * onActivityCreated and are then only rendered by InfoAdapter. An optional asset font from the
 * same arguments is loaded first, so every row the adapter later renders uses it.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Shows the connected camera's status, a row per status item, and the app version.
 */
public class SystemInfoSettingsFragment extends ListFragment {

	/**
	 * Stays null when no "custom_font" argument is given, and the rows then keep the layout's own
	 * typeface; it is set before the adapter exists, so getView always sees its final value.
	 */
	private Typeface font = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment must be created with arguments, or this line throws; a missing "status"
		// entry gives the single no-status row below instead of status rows.
		CameraRequestHelper.CameraStatus status = (CameraRequestHelper.CameraStatus)getArguments().getSerializable("status");
		String customFont = getArguments().getString("custom_font");
		if (customFont != null)
			font = Typeface.createFromAsset(getActivity().getAssets(), customFont);

		// Rows are pairs of title and value
		ArrayList<String[]> rows = new ArrayList<String[]>();
		if (status == null) {
			rows.add(new String[] { getString(R.string.no_camera_status), "" });
		} else {
			// Rows follow the order of status.items: an id the switch does not know adds no row,
			// and a repeated id adds its row again.
			for (int id : status.items) {
				switch (id) {
				case CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_LAST_GPS_ASSIST:
					rows.add(new String[] { getString(R.string.last_gps_assist),
							DateFormat.getDateTimeInstance().format(status.lastGPSAssist) });
					break;
				case CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_FIXTYPE:
					// Only fixType 2 and 3 name a fix; 0, 1 or any other value falls through to
					// "no fix".
					int fix = R.string.no_fix;
					if (status.fixType == 2)
						fix = R.string.twod_fix;
					else if (status.fixType == 3)
						fix = R.string.threed_fix;
					rows.add(new String[] { getString(R.string.gps_fix_type), getString(fix) });
					break;
				case CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_SDCARD_FREE:
					// Free space comes first, then capacity; the test's 2000000000 and 8000000000
					// bytes come out as "2.00 GB / 8.00 GB".
					rows.add(new String[] { getString(R.string.sd_card),
							Formatter.formatFileSize(getActivity(), status.sdcardFree) + " / "
							+ Formatter.formatFileSize(getActivity(), status.sdcardCapacity) });
					break;
				case CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_TEMP:
					rows.add(new String[] { getString(R.string.temperature), status.temperature + " \u00b0C" });
					break;
				case CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_MODEL:
					rows.add(new String[] { getString(R.string.firmwaremodel),
							orUnknown(status.model) + " " + orUnknown(status.fwVersion) });
					break;
				case CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_CALIBRATED:
					rows.add(new String[] { getString(R.string.calibrated), status.calibrated });
					break;
				case CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_BATTERY:
					// zero or less means the battery is charging
					rows.add(new String[] { getString(R.string.battery),
							status.battery <= 0 ? getString(R.string.charging) : status.battery + "%" });
					break;
				}
			}
		}

		String version;
		// Looks up this app's own package, so the row is normally the version name; if the lookup
		// fails the row reads "unknown" rather than the fragment failing.
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = getString(R.string.unknown);
		}
		rows.add(new String[] { getString(R.string.app_version), version });

		setListAdapter(new InfoAdapter(getActivity(), rows));
	}

	/**
	 * Keeps a missing model or firmware string from being shown as the text "null".
	 */
	private String orUnknown(String s) {
		return s == null ? getString(R.string.unknown) : s;
	}

	/**
	 * Renders each row's pair into an info_item layout; the 0 passed as layout id is never used,
	 * because getView inflates its own rows.
	 */
	private class InfoAdapter extends ArrayAdapter<String[]> {
		private LayoutInflater inflater;

		InfoAdapter(Context context, ArrayList<String[]> rows) {
			super(context, 0, rows);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled, so taps neither highlight nor select anything in this purely
			// informative list.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused as they are; text and font are set again on each call, so
			// nothing from an earlier row is left behind.
			if (v == null)
				v = inflater.inflate(R.layout.info_item, parent, false);
			TextView title = (TextView)v.findViewById(R.id.list_item_entry_title);
			TextView value = (TextView)v.findViewById(R.id.list_item_entry_summary);
			title.setText(getItem(position)[0]);
			value.setText(getItem(position)[1]);
			if (font != null) {
				title.setTypeface(font);
				value.setTypeface(font);
			}
			return v;
		}
	}
}
