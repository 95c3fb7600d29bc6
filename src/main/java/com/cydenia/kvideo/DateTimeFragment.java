package com.cydenia.kvideo;
// SKELETON: replaced by the real class
import android.support.v4.app.Fragment;
public class DateTimeFragment extends Fragment {
	public interface OnDateTimeChangedListener {
		public void onDateTimeChanged(Fragment f, int id, String value, boolean update);
	}
}
