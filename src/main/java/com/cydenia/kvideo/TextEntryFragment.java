/*
 * Shows an editor for one string setting, filled from its arguments: current value, item id,
 * minimum and maximum length, disabled characters and an optional font. Two input filters clean
 * text as it is typed, and the send button checks the minimum length. On success it hides the
 * keyboard, hands the value to the fragment tagged "CameraSettings" through changeString and pops
 * itself off the back stack.
 */
package com.cydenia.kvideo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * Edits the value of a string setting. The new value is handed to the "CameraSettings"
 * fragment, which posts it.
 */
public class TextEntryFragment extends Fragment {

	private EditText editText = null;
	/**
	 * The settings item being edited, passed back unchanged to changeString.
	 */
	private int itemId = 0;
	/**
	 * Enforced only when sending, since a filter cannot stop text from being too short while it is
	 * still typed.
	 */
	private int minLength = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.text_entry_layout, container, false);
		Bundle b = getArguments();
		itemId = b.getInt("id");
		minLength = b.getInt("min");
		// Final so the anonymous filter below can use it; null disables character filtering.
		final String disabledChars = b.getString("disabledChars");

		editText = (EditText)v.findViewById(R.id.editText1);
		Button send = (Button)v.findViewById(R.id.sendButton);
		String customFont = b.getString("custom_font");
		if (customFont != null) {
			Typeface font = Typeface.createFromAsset(getActivity().getAssets(), customFont);
			editText.setTypeface(font);
			send.setTypeface(font);
		}

		// Typed or pasted characters that are disabled are dropped
		InputFilter charFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				if (disabledChars == null)
					return null;
				StringBuilder sb = new StringBuilder();
				for (int i = start; i < end; i++) {
					if (disabledChars.indexOf(source.charAt(i)) < 0)
						sb.append(source.charAt(i));
				}
				// Returning null tells the EditText to keep the input as it is; a shorter string
				// replaces it.
				if (sb.length() == end - start)
					return null;
				return sb.toString();
			}
		};
		// The order matters: disabled characters are removed before the length cap is applied, so
		// they never use up length. With "?" disabled and a maximum of 8, "my?cam12345" becomes
		// "mycam12345" and then "mycam123".
		editText.setFilters(new InputFilter[] { charFilter, new InputFilter.LengthFilter(b.getInt("max")) });
		// Set after the filters, so the initial value is also cleaned and capped.
		editText.setText(b.getString("value"));

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String value = editText.getText().toString();
				// Too short a value only shows a warning and leaves the editor open with the text
				// kept.
				if (value.length() < minLength) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getString(R.string.string_min_length_warning_start) + minLength
							+ getString(R.string.string_min_length_warning_end))
						.setPositiveButton(R.string.ok, null).show();
					return;
				}
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

				// This assumes the settings fragment is still in the fragment manager under that
				// tag; otherwise sfrag is null and the next line throws.
				CameraSettingsFragment sfrag = (CameraSettingsFragment)getFragmentManager().findFragmentByTag("CameraSettings");
				sfrag.changeString(itemId, value);
				// Returns to the settings list, which already holds the new value.
				getFragmentManager().popBackStack();
			}
		});
		return v;
	}
}
