/*
 * Shows a list of root camera settings and, on a tap, replaces itself with a detail fragment for
 * that entry. The arguments bundle supplies the address, the menu labels, the matching API paths
 * and the font, and the labels and paths are paired by list index. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, keeps ipAddress and status current so each
 * click sees the latest connection state.
 */
package com.cydenia.kvideo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

public class RootSettingsFragment extends ListFragment {

	private static final String TAG = "RootSettingsFragment";
	RootSettingsAdapter _sa;
	/**
	 * An empty string or null means no camera is connected, and the click handler checks for both.
	 */
	String ipAddress = "";
	/**
	 * The last status received from a poll; it stays null until one arrives or after a disconnect.
	 */
	CameraRequestHelper.CameraStatus status = null;
	String CustomFont = null;
	ArrayList<String> menuItems = null;
	ArrayList<String> apiPaths = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here and unregistering in onDestroy keeps the receiver tied to the
		// fragment's whole lifetime, not just to its view.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mConnectionReceiver,
				new IntentFilter(CameraSearcherRunnable.LOCAL_PING_BROADCAST_CONSTANT));

		// The fragment must be created with an arguments bundle, since this reads it without a
		// null check.
		ipAddress = getArguments().getString("address");
		menuItems = getArguments().getStringArrayList("menu_items");
		CustomFont = getArguments().getString("custom_font");
		// A missing list only logs a warning and execution carries on.
		if (menuItems == null) {
			Log.w(TAG, "You must add an ArrayList<String> (\"menu_items\") of root settings menu items in your bundle");
		}
		apiPaths = getArguments().getStringArrayList("api_paths");
		if (apiPaths == null) {
			Log.w(TAG, "You must add an ArrayList<String> (\"api_paths\") of api paths that match your menu items in your bundle");
		}
	}

	@Override 
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mConnectionReceiver);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.root_settings_layout, container, false);
		
		// The adapter is built here but attached in onViewCreated, because getListView needs the
		// view that this method returns.
		_sa = new RootSettingsAdapter(getActivity(), menuItems, CustomFont);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getListView().setAdapter(_sa);
		getListView().invalidate();
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Item 5 can be opened without a camera connection
				if (position != 5 && (ipAddress == null || ipAddress.equals(""))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.please_connect_to_wifi).show();
				} else {
					// The same position indexes both lists, so api_paths must have an entry for
					// every menu item in the same order.
					String api_path = apiPaths.get(position);
					String menu_name = menuItems.get(position);
					// The entry is matched by its localized label text, not by its position.
					if (getResources().getString(R.string.system_information).equals(menu_name)) {
						SystemInfoSettingsFragment frag = new SystemInfoSettingsFragment();
						Bundle b = new Bundle();
						// This may be null if no poll with a status has arrived yet.
						b.putSerializable("status", status);
						b.putString("custom_font", CustomFont);
						frag.setArguments(b);
    					FragmentTransaction transaction = getFragmentManager().beginTransaction();
    					transaction.replace(R.id.realtabcontent, frag, "SystemInfoSettings");
    					// Both branches use the same back stack name, so pressing Back returns to
    					// this list.
    					transaction.addToBackStack("CameraSettingsBackStack");
    					transaction.commit();
    				} else {
						CameraSettingsFragment frag = new CameraSettingsFragment();
						Bundle b = new Bundle();
						// The current address goes between the scheme and the cgi-bin path.
						b.putString("apiAddress", "http://" + ipAddress + "/cgi-bin/");
						b.putString("apiURL", api_path);
						b.putString("custom_font", CustomFont);
						frag.setArguments(b);
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.replace(R.id.realtabcontent, frag, "CameraSettings");
						transaction.addToBackStack("CameraSettingsBackStack");
						transaction.commit();
    				}
				}
			}
		});
	}

	private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra defaults to false and is treated as a disconnect.
			boolean connected = intent.getBooleanExtra("connected", false);
	        String address = intent.getStringExtra("address");
	        if (!connected) {
	        	ipAddress = "";
	        	status = null;
	        } else {
	        	// If the intent has no address this becomes null, which the click handler also
	        	// treats as not connected.
	        	ipAddress = address;
	        	// Announcements carry no status, only the searcher's polls do: keep the last one.
	        	if (intent.getSerializableExtra("status") != null)
	        		status = (CameraRequestHelper.CameraStatus) intent.getSerializableExtra("status");
	        }
		}
	};
	
}
