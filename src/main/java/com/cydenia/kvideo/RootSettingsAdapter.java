/*
 * Adapter that shows the root settings titles as rows of the menu_item layout, in an optional font
 * loaded from assets.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the root settings menu, one title each.
 */
public class RootSettingsAdapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;
	private Typeface font = null;

	public RootSettingsAdapter(Context context, ArrayList<String> items, String customFont) {
		super(context, 0, items);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The font is loaded once here rather than on each getView.
		if (customFont != null)
			font = Typeface.createFromAsset(context.getAssets(), customFont);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is rebound: its title and font are set on every call.
		if (v == null)
			v = inflater.inflate(R.layout.menu_item, parent, false);
		TextView title = (TextView)v.findViewById(R.id.list_item_entry_title);
		title.setText(getItem(position));
		if (font != null)
			title.setTypeface(font);
		return v;
	}
}
