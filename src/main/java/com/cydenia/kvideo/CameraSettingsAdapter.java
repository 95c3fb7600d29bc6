/*
 * Turns the parsed settings into list rows. The constructor flattens sections into one list of
 * header rows and items. getItemViewType sorts each row by its class and by the item's "type"
 * attribute, and getView inflates or reuses a layout for that type and binds it. Switch and slider
 * rows report changes through OnCameraSettingsWidgetChangedListener. The caller can then use
 * buildXMLForItem to make the document that sets the item. Items are HashMaps of attribute
 * strings; the adapter reads "name", "value", "type", "min" and "max".
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists camera settings. The list given is either the parser's sections (each shown as a header
 * row followed by its items) or the flat list of choices of an enum setting.
 */
public class CameraSettingsAdapter extends ArrayAdapter<Object> {

	/**
	 * Row types returned by getItemViewType. There must be as many of them as getViewTypeCount
	 * reports, so the list recycles each row only into a row of the same type.
	 */
	private static final int TYPE_SECTION = 0;
	private static final int TYPE_BOOL = 1;
	private static final int TYPE_INT = 2;
	private static final int TYPE_ITEM = 3;
	private static final int TYPE_ENUM = 4;

	private LayoutInflater inflater;
	private OnCameraSettingsWidgetChangedListener mListener;
	private Typeface font = null;

	public interface OnCameraSettingsWidgetChangedListener {
		public void OnCameraSettingsWidgetInt(Object obj, String oldvalue, String newvalue);
		public void OnCameraSettingsWidgetSwitch(Object obj, boolean on);
	}

	/**
	 * The list is flattened before it reaches ArrayAdapter, so positions count section headers as
	 * rows. The custom font is loaded once here, not for each row.
	 */
	public CameraSettingsAdapter(Context context, ArrayList<Object> items, OnCameraSettingsWidgetChangedListener listener, String customFont) {
		super(context, 0, flatten(items));
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListener = listener;
		if (customFont != null)
			font = Typeface.createFromAsset(context.getAssets(), customFont);
	}

	// Each section becomes its header row followed by its items
	private static ArrayList<Object> flatten(ArrayList<Object> items) {
		ArrayList<Object> rows = new ArrayList<Object>();
		for (Object obj : items) {
			rows.add(obj);
			// The class is compared exactly, so only Section objects are expanded. Maps and MyEnum
			// choices pass through as single rows.
			if (obj.getClass() == CameraXMLParser.Section.class)
				rows.addAll(((CameraXMLParser.Section)obj).items);
		}
		return rows;
	}

	/**
	 * @return the item map, enum choice or section shown at this row
	 */
	public Object extractActualObject(int position) {
		// Positions index the flattened list, so this may return a section header as well as an
		// item.
		return getItem(position);
	}

	/**
	 * @return the document that sets the item to value: <settings><item name="N" value="V"/></settings>
	 */
	@SuppressWarnings("unchecked")
	public String buildXMLForItem(Object item, String value) {
		// The item must be a settings map holding "name". Both the name and the value are escaped
		// before they go into attribute text.
		HashMap<String,String> map = (HashMap<String,String>)item;
		return "<settings><item name=\"" + escape(map.get("name")) + "\" value=\"" + escape(value) + "\"/></settings>";
	}

	private static String escape(String s) {
		// "&" is replaced first; otherwise the "&" of the entities added afterwards would be
		// escaped again. For example, a"b becomes a&quot;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public int getViewTypeCount() {
		// Must cover all five TYPE_ values, or the list could hand a row one type's recycled view
		// for another type.
		return 5;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getItemViewType(int position) {
		Object obj = getItem(position);
		if (obj.getClass() == CameraXMLParser.Section.class)
			return TYPE_SECTION;
		if (obj.getClass() == CameraXMLParser.MyEnum.class)
			return TYPE_ENUM;
		// A map with no "type", or a type other than "bool" or "int", is shown as a plain title
		// and value row.
		String type = ((HashMap<String,String>)obj).get("type");
		if ("bool".equals(type))
			return TYPE_BOOL;
		if ("int".equals(type))
			return TYPE_INT;
		return TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Section headers cannot be clicked or selected; every other row can.
		return getItemViewType(position) != TYPE_SECTION;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Object obj = getItem(position);
		int type = getItemViewType(position);
		// Reusing convertView as-is is possible because the list only passes back views of the
		// same type, so the IDs looked up below exist in it.
		View v = convertView;

		if (type == TYPE_SECTION) {
			if (v == null)
				v = inflater.inflate(R.layout.section, parent, false);
			setText(v, R.id.list_item_section_text, ((CameraXMLParser.Section)obj).name);
		} else if (type == TYPE_ENUM) {
			if (v == null)
				v = inflater.inflate(R.layout.tick_item, parent, false);
			CameraXMLParser.MyEnum e = (CameraXMLParser.MyEnum)obj;
			setText(v, R.id.list_item_entry_title, e.name);
			v.findViewById(R.id.tick).setVisibility(e.selected ? View.VISIBLE : View.INVISIBLE);
		} else {
			final HashMap<String,String> map = (HashMap<String,String>)obj;
			// Underscores in the item name are shown as spaces, for example "a_b" as "a b".
			String title = map.get("name").replace('_', ' ');
			if (type == TYPE_BOOL) {
				if (v == null)
					v = inflater.inflate(R.layout.boolitem, parent, false);
				setText(v, R.id.list_switchitem_entry_title, title);
				final ToggleButton toggle = (ToggleButton)v.findViewById(R.id.toggleButton);
				// Only "1" counts as on; any other value, or none, shows the switch off.
				boolean on = "1".equals(map.get("value"));
				toggle.setChecked(on);
				toggle.setBackgroundResource(on ? R.drawable.switchon : R.drawable.switchoff);
				// The listener is set again on each bind because a recycled row must report the
				// map it now shows, not the one it showed before.
				toggle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggle.setBackgroundResource(toggle.isChecked() ? R.drawable.switchon : R.drawable.switchoff);
						mListener.OnCameraSettingsWidgetSwitch(map, toggle.isChecked());
					}
				});
			} else if (type == TYPE_INT) {
				if (v == null)
					v = inflater.inflate(R.layout.slideritem, parent, false);
				setText(v, R.id.list_slideritem_entry_title, title);
				final TextView valueText = setText(v, R.id.list_item_entry_summary, map.get("value"));
				// "min", "max" and "value" of an int item must hold integers for the slider to be
				// set up.
				final int min = Integer.parseInt(map.get("min"));
				final int max = Integer.parseInt(map.get("max"));
				final String oldvalue = map.get("value");
				SeekBar seek = (SeekBar)v.findViewById(R.id.seekBar);
				// The old listener is removed first; otherwise setMax and setProgress on a
				// recycled row would fire it and overwrite the text with values from the wrong
				// range.
				seek.setOnSeekBarChangeListener(null);
				// The SeekBar counts from 0, so the range is shifted by min. For example, with min
				// -2, max 2 and value 1, the max is 4 and the progress 3.
				seek.setMax(max - min);
				seek.setProgress(Integer.parseInt(oldvalue) - min);
				seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only the shown number follows the drag; nothing is sent here.
						valueText.setText(String.valueOf(progress + min));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// The value is only sent once the slider is let go
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						String newvalue = String.valueOf(seekBar.getProgress() + min);
						// Letting go at the starting value sends nothing. oldvalue is the value at
						// bind time, so it is compared with the final position.
						if (!newvalue.equals(oldvalue))
							mListener.OnCameraSettingsWidgetInt(map, oldvalue, newvalue);
					}
				});
			} else {
				if (v == null)
					v = inflater.inflate(R.layout.item, parent, false);
				setText(v, R.id.list_item_entry_title, title);
				setText(v, R.id.list_item_entry_summary, map.get("value"));
			}
		}
		return v;
	}

	private TextView setText(View v, int id, String text) {
		TextView tv = (TextView)v.findViewById(id);
		tv.setText(text);
		if (font != null)
			tv.setTypeface(font);
		return tv;
	}
}
