/*
 * Fragment that edits a lane departure region as text. It checks the count and format of the
 * numbers and, on save, passes them in normalised form to the fragment tagged "CameraSettings"
 * through changeString. Both save and cancel leave by popping the back stack. The arguments "id",
 * "type", "value" and optionally "custom_font" must be set. "type" equal to "trapezium" asks for
 * eight numbers; any other type asks for two.
 */
package com.cydenia.kvideo;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Edits a lane departure region of interest: comma-separated integers, the four corners (x,y)
 * of the trapezium or the horizon and hood heights. The new value is handed to the
 * "CameraSettings" fragment, which posts it.
 */
public class LDWSFragment extends Fragment {

	private EditText editText = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_roi, container, false);
		final int id = getArguments().getInt("id");
		final boolean trapezium = "trapezium".equals(getArguments().getString("type"));

		TextView help = (TextView)v.findViewById(R.id.helpText);
		help.setText(trapezium ? R.string.ldws_align_trapezium : R.string.ldws_align_horizon);
		editText = (EditText)v.findViewById(R.id.editText1);
		editText.setText(getArguments().getString("value"));
		Button save = (Button)v.findViewById(R.id.saveButton);
		Button cancel = (Button)v.findViewById(R.id.cancel);

		String customFont = getArguments().getString("custom_font");
		if (customFont != null) {
			Typeface font = Typeface.createFromAsset(getActivity().getAssets(), customFont);
			help.setTypeface(font);
			editText.setTypeface(font);
			save.setTypeface(font);
			cancel.setTypeface(font);
		}

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The trapezium has four x,y corners, the horizon its horizon and hood heights
				String[] parts = editText.getText().toString().split(",");
				StringBuilder value = new StringBuilder();
				// The count is checked before parsing, so a wrong count shows the help without any
				// parsing. For example, "1, 2" on the horizon form passes and is saved as "1,2".
				boolean valid = parts.length == (trapezium ? 8 : 2);
				for (int i = 0; valid && i < parts.length; i++) {
					try {
						if (i > 0)
							value.append(',');
						// Trimming and reparsing normalise the text, so " 07" is saved as "7". One
						// bad number stops the loop through valid.
						value.append(Integer.parseInt(parts[i].trim()));
					} catch (NumberFormatException e) {
						valid = false;
					}
				}
				if (!valid) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.ldws_align_help).setPositiveButton(R.string.ok, null).show();
					return;
				}
				// The settings fragment must be registered under the tag "CameraSettings" in the
				// same FragmentManager; it receives the id and the cleaned value.
				CameraSettingsFragment sfrag = (CameraSettingsFragment)getFragmentManager().findFragmentByTag("CameraSettings");
				sfrag.changeString(id, value.toString());
				// Popping after the hand-off returns to the settings screen.
				getFragmentManager().popBackStack();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});
		return v;
	}
}
