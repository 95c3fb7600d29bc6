package com.cydenia.kvideo;
// SKELETON: replaced by the real class
import android.content.Context;
import android.widget.ArrayAdapter;
import java.util.ArrayList;
public class CameraSettingsAdapter extends ArrayAdapter<Object> {
	public interface OnCameraSettingsWidgetChangedListener {
		public void OnCameraSettingsWidgetInt(Object obj, String oldvalue, String newvalue);
		public void OnCameraSettingsWidgetSwitch(Object obj, boolean on);
	}
	public CameraSettingsAdapter(Context context, ArrayList<Object> items, OnCameraSettingsWidgetChangedListener listener, String customFont) { super(context, 0, items); }
	public Object extractActualObject(int position) { throw new UnsupportedOperationException(); }
	public String buildXMLForItem(Object item, String value) { throw new UnsupportedOperationException(); }
}
