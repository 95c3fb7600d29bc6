/*
 * Fragment that shows a date picker and a 24-hour time picker, both set from the "value" argument.
 * The OK and cancel buttons report back through the host activity. onAttach requires the activity
 * to implement OnDateTimeChangedListener. onCreateView reads the arguments "id", "value" and
 * optionally "custom_font". OK reports the picked time with update true; cancel reports the
 * original value with update false. The host activity's callback decides what to do next.
 */
package com.cydenia.kvideo;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks the date and time of a datetime setting ("yyyy-MM-dd HH:mm:ss"). The activity gets the
 * result through OnDateTimeChangedListener.
 */
public class DateTimeFragment extends Fragment {

	/**
	 * Parsed with Locale.US so digits and separators do not depend on the device locale.
	 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public interface OnDateTimeChangedListener {
		public void onDateTimeChanged(Fragment f, int id, String value, boolean update);
	}

	private OnDateTimeChangedListener mCallback;
	private DatePicker datePicker;
	private TimePicker timePicker;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails when the fragment is attached, instead of at the first button press, if the
			// activity does not implement the callback.
			mCallback = (OnDateTimeChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnDateTimeChangedListener");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.date_time_picker_dialog_fragment, container, false);
		final int id = getArguments().getInt("id");
		final String value = getArguments().getString("value");

		// A value that does not read as a date starts the pickers at now
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(new SimpleDateFormat(FORMAT, Locale.US).parse(value));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		datePicker = (DatePicker)v.findViewById(R.id.datePicker);
		timePicker = (TimePicker)v.findViewById(R.id.timePicker);
		// Calendar and DatePicker both count months from 0, so the month passes straight through.
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		Button ok = (Button)v.findViewById(R.id.ok);
		Button cancel = (Button)v.findViewById(R.id.cancel);
		String customFont = getArguments().getString("custom_font");
		if (customFont != null) {
			Typeface font = Typeface.createFromAsset(getActivity().getAssets(), customFont);
			ok.setTypeface(font);
			cancel.setTypeface(font);
		}

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The month is shifted back to 1-based, for example index 0 becomes "01". Seconds
				// are always written as 00 because the pickers have no seconds.
				String newvalue = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:00",
						datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				mCallback.onDateTimeChanged(DateTimeFragment.this, id, newvalue, true);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel hands back the unchanged original string; update false tells the activity
				// not to send it.
				mCallback.onDateTimeChanged(DateTimeFragment.this, id, value, false);
			}
		});
		return v;
	}
}
