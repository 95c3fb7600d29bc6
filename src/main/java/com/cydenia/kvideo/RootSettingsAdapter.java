package com.cydenia.kvideo;
// SKELETON: replaced by the real class
import android.content.Context;
import android.widget.ArrayAdapter;
import java.util.ArrayList;
public class RootSettingsAdapter extends ArrayAdapter<String> {
	public RootSettingsAdapter(Context context, ArrayList<String> items, String customFont) { super(context, 0, items); }
}
