/*
 * Shows a camera's settings as a list fetched over HTTP and sends each edit back to the camera. A
 * fetch (a GET on apiAddress + apiURL with a locale parameter) runs on a single-thread pool.
 * CameraXMLParser parses the result, and a CameraSettingsAdapter is built from it on the UI
 * thread. Tapping a row opens an editor fragment; an enum row opens another instance of this class
 * that lists the choices and reports the pick to the fragment tagged "CameraSettings". Each change
 * updates the row's map at once, then posts XML on the same pool: 205 refetches, 204 pops the back
 * stack, and other non-200 codes restore the old value. While a post runs, a non-cancelable dialog
 * stays up for at least two seconds.
 */
package com.cydenia.kvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves both as the root settings list and, when given an "object" argument, as the choice list
 * for one enum setting; it also receives widget changes from its adapter through
 * OnCameraSettingsWidgetChangedListener.
 */
public class CameraSettingsFragment extends android.support.v4.app.Fragment implements CameraSettingsAdapter.OnCameraSettingsWidgetChangedListener
{
	protected static final int SHOW_SETTINGS = 2;
	protected static final int CHANGE_PRESET = 3;
	protected static final int CHANGE_ENUM = 4;
	protected static final String TAG = "CameraSettingsActivity";

	/**
	 * Single-thread executor that runs the settings fetch and every change post in submission
	 * order; beginSettingsDownload replaces it and onDestroy shuts it down.
	 */
	private ExecutorService _pool = null;
	private ListView _settingsListView = null;
	private ProgressBar _settingsDownloadProgress = null;
	private TextView errorMessage = null;
	/**
	 * Set from the parser after each successful fetch.
	 */
	private int currentPreset = 0;
	/**
	 * Row position of the enum being edited in the root list; the parent sets it when it opens
	 * this instance as a choice list, and it is passed back to changeEnum.
	 */
	public int itemId = 0;
	/**
	 * Volatile because the pool thread writes it during connect while onDestroyView reads it on
	 * the UI thread to abort a pending connection.
	 */
	private volatile HttpURLConnection currentConnection = null;
	/**
	 * Adapter from the last completed fetch, kept so a recreated view (for example on return from
	 * the back stack) reuses it instead of fetching again.
	 */
	private CameraSettingsAdapter _sa = null;

	// Default address of the camera's API
	public String apiURL = "";
	/**
	 * Joined with apiURL to form the endpoint for both GET and POST; onCreateView replaces both
	 * fields from the fragment arguments.
	 */
	public String apiAddress = "http://10.1.0.1/cgi-bin/";
	private RelativeLayout postOverlayLayout = null;
	
	/**
	 * Blocking dialog shown while a change is posted; it is touched only on the UI thread, except
	 * when unlockUIDoneUpdates runs with no activity attached.
	 */
	private Dialog applyingChanges = null;
	/**
	 * Handshake flag between the post and the two-second timer: whichever calls
	 * unlockUIDoneUpdates first sets it, and the second caller dismisses the dialog.
	 */
	private boolean canhide = false;
	
	/**
	 * Font name taken from the arguments and forwarded to every editor fragment opened from this
	 * list.
	 */
	private String customFont = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public static interface OnCameraSettingsFragmentListener {
		public void CameraSettingsRequestReconnect();
	}
	
	/**
	 * Host activity, asked to reconnect after a switch change is answered with 204.
	 */
	OnCameraSettingsFragmentListener mCallback;
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);

	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try {
	        mCallback = (OnCameraSettingsFragmentListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnCameraSettingsFragmentListener");
	    }
	}
	
	/**
	 * Inflates the list, wires row taps to editors, then either shows an enum's choices from the
	 * "object" argument or starts (or reuses) the settings fetch. The arguments must carry
	 * apiAddress, apiURL and custom_font.
	 */
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.activity_camera_settings, container, false);
		
		_settingsListView = (ListView)v.findViewById(R.id.settingsListView);
		_settingsDownloadProgress = (ProgressBar)v.findViewById(R.id.settingsDownloadProgress);
		errorMessage = (TextView)v.findViewById(R.id.errorMessage);
		errorMessage.setVisibility(View.INVISIBLE);
		
		postOverlayLayout = (RelativeLayout)v.findViewById(R.id.postOverlayLayout);
		
		postOverlayLayout.setOnTouchListener(null);
	
		// Clicked item on settings layout
		_settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Get the item from the parent and open the matching editor for it
				if (parent.getAdapter().getClass() == CameraSettingsAdapter.class)
				{
					@SuppressWarnings("unchecked")
					CameraSettingsAdapter sa = (CameraSettingsAdapter)parent.getAdapter();
					// Turns the tapped position into the object behind that row: a setting map in
					// the root list or a MyEnum in a choice list.
					Object obj = sa.extractActualObject(position);
					
					// Show a new fragment for the setting item
					if (obj.getClass() == HashMap.class)
					{
						@SuppressWarnings("unchecked")
						HashMap<String,String> dict = (HashMap<String,String>)obj;
						
						// Pick the editor by the item type
						String type = dict.get("type");
						// A map without a "type" key throws here; types not handled below do
						// nothing on tap.
						if (type.equals("enum"))
						{
							// Get appropriate arguments from this item
							CameraSettingsFragment newFragment = new CameraSettingsFragment();
		                    Bundle args = new Bundle();
		                    // The child reads element 0 of this list as the enum to show, which
		                    // also keeps it off the fetch path in beginSettingsDownload.
		                    ArrayList<Object> serializableList = new ArrayList<Object>();
		                    serializableList.add(dict);
		                    args.putString("type", "hashmap");
		                    args.putSerializable("object", serializableList);
		                    
		                    Bundle b = getArguments();
		                    args.putString("custom_font", customFont);


		                    // Set the api address and url from before
		                    args.putString("apiAddress", b.getString("apiAddress"));
		                    args.putString("apiURL", b.getString("apiURL"));
		                    newFragment.setArguments(args);
		                    
		                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
		                 
		                    // The child reports the chosen value against this position, so it must
		                    // be a position extractActualObject accepts in this fragment.
		                    newFragment.itemId = position;
		                    // Replace whatever is in the fragment_container view with this fragment,
		                    transaction.replace(R.id.realtabcontent, newFragment, "settingsPop");
		                    // Added to the back stack so the choice fragment can pop itself after
		                    // a pick.
		                    transaction.addToBackStack(null);
		                    transaction.commit();
						}
						else if (type.equals("string"))
						{
							TextEntryFragment newFragment = new TextEntryFragment();
		                    Bundle args = new Bundle();
		                    
		                    String name = dict.get("name");
		                    args.putString("value", dict.get("value"));
		                    args.putInt("id", position);
		                    
		                    // Both limits must be present as integer strings or Integer.parseInt
		                    // below throws; for example, maxlen "32" and minlen "1" become max 32
		                    // and min 1.
		                    String maxlen = dict.get("maxlen");
		                    String minlen = dict.get("minlen");
		                    
		                    args.putString("custom_font", customFont);

		                    args.putInt("max", Integer.parseInt(maxlen));
		                    args.putInt("min", Integer.parseInt(minlen));
		                    
		                    // Any setting whose name contains SSID also gets a set of characters
		                    // passed as disabledChars.
		                    if (name.contains("SSID"))
		                    	args.putString("disabledChars", "?\"$[]\\+!#;");

		                    newFragment.setArguments(args);
		                    
		                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
		                    
		                    // Replace fragment and push to overlay
		                    transaction.replace(R.id.realtabcontent, newFragment, "settingsString");
		                    transaction.addToBackStack("settingsString");
		                    transaction.commit();
		                    
						}
						else if (type.equals("roi_trapezium"))
						{
							LDWSFragment newFragment = new LDWSFragment();
		                    Bundle args = new Bundle();
	                    
		                    args.putString("value", dict.get("value"));
		                    args.putInt("id", position);
		                    // Both ROI types open the same LDWSFragment; only this type argument
		                    // differs ("trapezium" here, "horizon" below).
		                    args.putString("type", "trapezium");
		                    
		                    args.putString("custom_font", customFont);

		                    newFragment.setArguments(args);
		                    
		                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
		                    
		                    // Replace fragment and push to overlay
		                    transaction.replace(R.id.realtabcontent, newFragment, "settingsROI");
		                    transaction.addToBackStack("settingsROI");
		                    transaction.commit();
						}
						else if (type.equals("roi_horz_hood"))
						{
							LDWSFragment newFragment = new LDWSFragment();
		                    Bundle args = new Bundle();
	                    
		                    args.putString("value", dict.get("value"));
		                    args.putInt("id", position);
		                    args.putString("type", "horizon");
		                    
		                    args.putString("custom_font", customFont);	                    
		                    
		                    newFragment.setArguments(args);
		                    
		                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
		                    
		                    // Replace fragment and push to overlay
		                    transaction.replace(R.id.realtabcontent, newFragment, "settingsROI");
		                    transaction.addToBackStack("settingsROI");
		                    transaction.commit();
						}
						else if (type.equals("datetime"))
						{
							DateTimeFragment newFragment = new DateTimeFragment();
							Bundle args = new Bundle();
							args.putString("value", dict.get("value"));
		                    args.putInt("id", position);
		                    args.putString("custom_font", customFont);
	                    
	                    	newFragment.setArguments(args);
	                    
		                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
		                    
		                    // Replace fragment and push to overlay
		                    transaction.replace(R.id.realtabcontent, newFragment, "datetime");
		                    transaction.addToBackStack("datetime");
	                    	transaction.commit();
						}
					}
					
					// Handle the results of enum changing
					else if (obj.getClass() == CameraXMLParser.MyEnum.class)
					{
						// Get the enum name and send it to fragment
						CameraXMLParser.MyEnum e = (CameraXMLParser.MyEnum)obj;
						
						// Change the value of the enum
						Fragment frag = getFragmentManager().findFragmentByTag("CameraSettings");
						// Works only when the root list was added under the tag "CameraSettings";
						// this choice fragment itself carries the tag "settingsPop".
						CameraSettingsFragment sfrag = (CameraSettingsFragment)frag;
						// itemId is the root-list position set when this choice fragment was
						// opened.
						sfrag.changeEnum(itemId, e.name);
						
						// Pop this fragment off the stack
						getFragmentManager().popBackStack();
						
					}
				}
			}
	
		});
		
		Bundle b = getArguments();
		ArrayList<Object> itemlist = null;
		if (b != null)
		{
			@SuppressWarnings("unchecked")
			ArrayList<Object> temp = (ArrayList<Object>)b.getSerializable("object");
			itemlist = temp;
		}
		
		// Stored so later fetches and posts use the endpoint given by the opener.
		apiAddress = b.getString("apiAddress");
		apiURL = b.getString("apiURL");
		customFont = b.getString("custom_font");

		if (itemlist != null)
		{
			_settingsDownloadProgress.setVisibility(View.INVISIBLE);
			// Only the first element is used; the opener puts exactly one map in the list.
			Object obj = itemlist.get(0);
			
			if (obj.getClass() == HashMap.class)
			{
				@SuppressWarnings("unchecked")
				HashMap<String,String> dict = (HashMap<String,String>)obj;
				String type = dict.get("type");
				if (type.equals("enum"))
				{
					// Choices are a comma-separated list; for vals "low,mid,high" with value
					// "mid", three MyEnum rows are made and only "mid" is marked selected.
					String[] items = dict.get("vals").split(",");
					ArrayList<Object> list = new ArrayList<Object>();
					String currentenum = dict.get("value");
					for (int i=0;i<items.length;i++)
					{
						boolean selected = false;
						if (items[i].equals(currentenum))
							selected = true;
						CameraXMLParser.MyEnum e = new CameraXMLParser.MyEnum(items[i], selected, null);
						list.add(e);
					}
					
					String font = getArguments().getString("custom_font");
					CameraSettingsAdapter sa = new CameraSettingsAdapter(getActivity(), list, this, font);
		            sa.setNotifyOnChange(true);
		            _settingsListView.setVisibility(View.VISIBLE);
					_settingsDownloadProgress.setVisibility(View.INVISIBLE);
					_settingsListView.setAdapter(sa);
					_settingsListView.invalidate();
				}
			}
		}
		else
		{
			// Start the background download to fetch settings
			if (_sa == null)
			{
				// First display: fetch the settings in the background.
				beginSettingsDownload();
			}
			else
			{
				// View recreated after a fetch: the cached adapter is reused without touching the
				// network.
				_settingsListView.setVisibility(View.VISIBLE);
				_settingsDownloadProgress.setVisibility(View.INVISIBLE);
				_settingsListView.setAdapter(_sa);
				_settingsListView.invalidate();
			}
		}
		
        return v;
	}
	
	/**
	 * Starts a background fetch only for a root list (no "object" argument); a choice list never
	 * fetches. The list stays hidden and the spinner shown until buildListObject or onFailMessage
	 * runs.
	 */
	private void beginSettingsDownload()
	{
		Bundle b = getArguments();
		ArrayList<Object> itemlist = null;
		if (b != null)
		{
			@SuppressWarnings("unchecked")
			ArrayList<Object> temp = (ArrayList<Object>)b.getSerializable("object");
			itemlist = temp;
		}
		
		if (itemlist == null)
		{
			// A new single-thread pool is made on every download, and the old one is shut down once
			// its tasks are done. Later changes are queued behind the fetch on this pool and run one
			// at a time. The change methods submit to _pool, so a download must have been started first.
			if (_pool != null)
				_pool.shutdown();
			_pool = Executors.newFixedThreadPool(1);
			
			_settingsListView.setVisibility(View.INVISIBLE);
			_settingsDownloadProgress.setVisibility(View.VISIBLE);
			_settingsListView.invalidate();
			_settingsDownloadProgress.invalidate();
			
			FutureTask<Integer> task = new FutureTask<Integer>(new Runnable() {
				 public void run() {
					 
					 // Parse the camera settings from the URL
					InputStream is = null;
					try
					{
						is = downloadUrl(apiAddress + apiURL);
						// Parsing happens inside the outer try, so the finally block still closes
						// the stream when parsing fails.
						CameraXMLParser sparser = new CameraXMLParser();
						
						 try 
						 {
							// parse reads straight from the open stream, so the response is
							// consumed here on the pool thread.
							ArrayList<Object> settings = sparser.parse(is);
							currentPreset = sparser.currentPreset;
							buildListObject(settings);
						 }
						 catch (XmlPullParserException e)
						 {
							// A malformed response replaces the spinner with an error text and
							// sets no adapter.
							onFailMessage(getResources().getString(R.string.xml_parsing_error));
						 }
					}
					catch (IOException e)
					{
						  // Covers timeouts and connection failures from downloadUrl as well as
						  // read errors during parsing.
						  onFailMessage(getResources().getString(R.string.connection_error));
					}
					finally
					{
						if (is != null)
						{
							try
							{
								is.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
					}
				 }
			}, 0);
			_pool.execute(task);
		}
	}
	
	/**
	 * Posts to the UI thread because it is called from the pool thread; it hides the spinner and
	 * shows the message, leaving the list hidden.
	 */
	private void onFailMessage(final String message)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				_settingsDownloadProgress.setVisibility(View.INVISIBLE);
				errorMessage.setText(message);
				errorMessage.setVisibility(View.VISIBLE);
			}
		});
	}
	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reads the field once so a reset to null on the pool thread cannot slip in between the
        // check and disconnect; disconnecting unblocks a connect still in progress.
        HttpURLConnection connection = currentConnection;
        if (connection != null)
        	connection.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets queued tasks finish but accepts no new ones.
        if (_pool != null)
        	_pool.shutdown();
    }
    
    // Downloads the url given and returns the inputstream
    private InputStream downloadUrl(String urlString) throws IOException
    {
    	// The default locale is sent as a query parameter, giving for example "?locale=en_US" for
    	// US English.
    	String locale_code = Locale.getDefault().toString();
    	URL url = new URL(urlString + "?locale=" + locale_code);
        // Published in the field so onDestroyView can disconnect it while connect or
        // getInputStream is blocking.
        currentConnection = (HttpURLConnection) url.openConnection();
        // Each of the connect and read phases gives up after five seconds with an IOException.
        currentConnection.setReadTimeout(5000 /* milliseconds */);
        currentConnection.setConnectTimeout(5000 /* milliseconds */);
        currentConnection.setRequestMethod("GET");
        currentConnection.setDoInput(true);
        
        // Starts the query
        currentConnection.connect();
        InputStream stream = currentConnection.getInputStream();
        
        // Indicate that the connection is done
        currentConnection = null;
        // The field is cleared before returning, so only the opening phase can be aborted from
        // onDestroyView; the caller owns and closes the returned stream.
        return stream;
    }
    
    /**
     * Concatenates every line of the stream without line separators; a read error stops early and
     * returns what was read so far.
     */
    private StringBuilder inputStreamToString(InputStream is) 
    {
	     String line = "";
	     StringBuilder total = new StringBuilder();
	     
	     // Wrap a BufferedReader around the InputStream
	     BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	
	     // Read response until the end
	     try
	     {
			while ((line = rd.readLine()) != null) 
			{
			     total.append(line);
			}
	     }
	     catch (IOException e)
	     {
			e.printStackTrace();
	     }
	     
	     // Return full string
	     return total;
    }
    
    /**
     * Blocking POST of the XML body, run on the pool thread. It returns the HTTP status, or -1 if
     * the request throws, which callers treat as a failure and revert. Every call pairs
     * lockUIForUpdates with unlockUIDoneUpdates in the finally block.
     */
    private int postUrl(String url, String xml)
    {
    	lockUIForUpdates();
    	int responseCode = -1;
    	String locale_code = Locale.getDefault().toString();
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(url + "?locale=" + locale_code);
    	
    	try
    	{
			httppost.setEntity(new StringEntity(xml, "UTF-8"));
	    	HttpResponse response = httpclient.execute(httppost);
	    	StatusLine statusLine = response.getStatusLine();
	        responseCode = statusLine.getStatusCode(); 
		}
    	catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally 
		{
			// Releases the client's connections whether or not the request succeeded; each post
			// makes a new client.
			httpclient.getConnectionManager().shutdown();
			unlockUIDoneUpdates();
		}
    	
    	return responseCode;
    }
    
    /**
     * Walks a parsed list recursively, descending into each Section's items with two more spaces
     * of indent; map entries are only cast.
     */
    @SuppressWarnings("unchecked")
	private void printListObject(List obj, String indent)
    {
		for (int i = 0; i<obj.size(); i++)
		{
			if (obj.get(i).getClass() == CameraXMLParser.Section.class)
			{
				CameraXMLParser.Section s = (CameraXMLParser.Section)obj.get(i);
				
				// Get the key/values in the section
				printListObject(s.items, indent + "  ");
			}
			else if (obj.get(i).getClass() == HashMap.class)
			{
				Map<String,String> map = (Map<String,String>)obj.get(i);
			}
		}
	}
    
    /**
     * Called from the pool thread after a successful parse; on the UI thread it builds the
     * adapter, caches it in _sa and swaps the spinner for the list.
     */
    private void buildListObject(final ArrayList<Object> list)
    {
    	getActivity().runOnUiThread(new Runnable() 
    	{
	    	public void run() 
	    	{
	    		String font = getArguments().getString("custom_font");
	    		CameraSettingsAdapter sa = new CameraSettingsAdapter(getActivity(), list, CameraSettingsFragment.this, font);
	    		_sa = sa;
	            sa.setNotifyOnChange(true);
	            _settingsListView.setVisibility(View.VISIBLE);
				_settingsDownloadProgress.setVisibility(View.INVISIBLE);
				_settingsListView.setAdapter(sa);
				_settingsListView.invalidate();
	    	}
    	});
    }
    
    /**
     * Applies a choice reported by an enum choice fragment; ids of 0 or less are ignored. For type
     * enum the row's map gets the new value at once, then the XML is posted on the pool: 205
     * refetches all settings, 204 pops the back stack, and any other non-200 code (including -1
     * from a failed request) restores the saved value and redraws.
     */
    public void changeEnum(final int enumid, final String enumname)
    {
    	if (enumid > 0)
    	{
    		final CameraSettingsAdapter sa = (CameraSettingsAdapter)_settingsListView.getAdapter();
            final Object obj = sa.extractActualObject(enumid);

			if (obj.getClass() == HashMap.class)
			{
				// The XML is built from the new name passed in, not from the map.
				final String xml = sa.buildXMLForItem(obj, enumname);
				
				// Old value
				@SuppressWarnings("unchecked")
				HashMap<String,String> map = (HashMap<String,String>)obj; 
				// Saved before the map changes so a failed post can restore it.
				final String oldvalue = map.get("value");

				final HashMap<String,String> mp = map;
				String type = map.get("type");
				
				if (type.equals("enum"))
				{
					// Set new value temporarily
					map.put("value", enumname);
				}
				
				// Redraws at once so the list shows the new value while the post is pending.
				sa.notifyDataSetChanged();
						
				FutureTask<Integer> task = new FutureTask<Integer>(new Runnable() {
					 public void run() {
					 		// Runs only after any earlier fetch or post on the same single thread.
					 		int resp = postUrl(apiAddress + apiURL, xml);
					 		// 205 reloads the whole list; the fetch is started on the UI thread
					 		// because it touches views.
					 		if (resp == HttpStatus.SC_RESET_CONTENT)
					 		{
								getActivity().runOnUiThread(new Runnable()
								{
									public void run() 
									{
										beginSettingsDownload();
									}
								});
					 		}
					 		else if (resp == HttpStatus.SC_NO_CONTENT)
					 		{
					 			getFragmentManager().popBackStack();
					 		}
					 		else if (resp != HttpStatus.SC_OK)
					 		{
					 			// The map is written from the pool thread; only the redraw is sent
					 			// to the UI thread.
					 			mp.put("value", oldvalue);
					 			getActivity().runOnUiThread(new Runnable()
								{
									public void run() 
									{
										sa.notifyDataSetChanged();
									}
								});
					 		}
					 }
				}, 0);
				_pool.execute(task);
			}
    	}
    }
    
    /**
     * Same optimistic flow as changeEnum for a text value, but without the id and type checks: the
     * value is written whatever the setting type.
     */
    public void changeString(final int id, String value)
    {
		final CameraSettingsAdapter sa = (CameraSettingsAdapter)_settingsListView.getAdapter();
        final Object obj = sa.extractActualObject(id);

		if (obj.getClass() == HashMap.class)
		{
			// Create XML out of the value
			final String xml = sa.buildXMLForItem(obj, value);
			
			// Old value
			@SuppressWarnings("unchecked")
			HashMap<String,String> map = (HashMap<String,String>)obj; 
			final String oldvalue = map.get("value");
			
			// Set new value temporarily
			map.put("value", value);
					
			sa.notifyDataSetChanged();
					
			final HashMap<String,String> mp = map;
			FutureTask<Integer> task = new FutureTask<Integer>(new Runnable() {
				 public void run() {
				 		int resp = postUrl(apiAddress + apiURL, xml);
				 		if (resp == HttpStatus.SC_RESET_CONTENT)
				 		{
							getActivity().runOnUiThread(new Runnable()
							{
								public void run() 
								{
									beginSettingsDownload();
								}
							});
				 		}
				 		else if (resp == HttpStatus.SC_NO_CONTENT)
				 		{
				 			getFragmentManager().popBackStack();
				 		}
				 		else if (resp != HttpStatus.SC_OK)
				 		{
							mp.put("value", oldvalue);
							getActivity().runOnUiThread(new Runnable()
							{
								public void run() 
								{
									sa.notifyDataSetChanged();
								}
							});
				 		}
				 }
			}, 0);
			_pool.execute(task);
		}
    }
    
    /**
     * Integer widget change from the adapter; the caller supplies oldvalue, which is restored if
     * the post fails, instead of it being read from the map.
     */
    public void OnCameraSettingsWidgetInt(Object obj, final String oldvalue, String newvalue)
    {
		final CameraSettingsAdapter sa = (CameraSettingsAdapter)_settingsListView.getAdapter();
        
		if (obj.getClass() == HashMap.class)
		{
			final String xml = sa.buildXMLForItem(obj, newvalue);
			
			// Set new value temporarily
			@SuppressWarnings("unchecked")
			final HashMap<String,String> map = (HashMap<String,String>)obj; 

			map.put("value", newvalue);
					
			sa.notifyDataSetChanged();
					
			FutureTask<Integer> task = new FutureTask<Integer>(new Runnable() {
				 public void run() {
				 		int resp = postUrl(apiAddress + apiURL, xml);
				 		if (resp == HttpStatus.SC_RESET_CONTENT)
				 		{
							getActivity().runOnUiThread(new Runnable()
							{
								public void run() 
								{
									beginSettingsDownload();
								}
							});
				 		}
				 		else if (resp == HttpStatus.SC_NO_CONTENT)
				 		{
				 			getFragmentManager().popBackStack();
				 		}
				 		else if (resp != HttpStatus.SC_OK) 
				 		{
				 			// Set the value back to the old value
							map.put("value", oldvalue);
							getActivity().runOnUiThread(new Runnable()
							{
								public void run() 
								{
									sa.notifyDataSetChanged();
								}
							});
				 		}
				 }
			}, 0);
			_pool.execute(task);
		}
    }
    
    /**
     * Posts a switch change as "1" or "0" after setting the map to that value. A 2xx response with
     * a warning_after entry shows that text; on a 204 the OK button also asks the host to
     * reconnect. Separately, 205 refetches, 204 pops the back stack on the UI thread, and other
     * non-200 codes set the value to the opposite of on.
     */
    private void postWidgetSwitchXML(final CameraSettingsAdapter sa, final HashMap<String,String> map, final Object obj, final boolean on)
    {
		final String xml = sa.buildXMLForItem(obj, on == true ? "1" : "0");
		
		// Set new value temporarily
		map.put("value", on == true ? "1" : "0");
	
		sa.notifyDataSetChanged();
		
		FutureTask<Integer> task = new FutureTask<Integer>(new Runnable() {
			public void run() 
			{
		 		final int resp = postUrl(apiAddress + apiURL, xml);
		 		// Captured once on the pool thread for use in the nested UI callbacks.
		 		final Activity a = getActivity();
		 		
		 		// check for valid response or redirect
		 		if (resp - 200 >= 0 && resp < 300)
		 		{
			 		a.runOnUiThread(new Runnable()
					{
						public void run() 
						{
							final String warning = map.get("warning_after");
							// If we have a warning, display it
							if (warning != null)
							{
								DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
								    @Override
								    public void onClick(DialogInterface dialog, int which) {
								    	// Reconnect on proper response
							    		a.runOnUiThread(new Runnable()
										{
											public void run() 
											{
												// Only 204 triggers a reconnect; with a 200 or 205
												// the warning just closes.
												if (resp == HttpStatus.SC_NO_CONTENT)
												{
													mCallback.CameraSettingsRequestReconnect();
												}
											}
										});
								    }
								};
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							    builder.setMessage(warning).setPositiveButton(R.string.ok, dialogClickListener).show();
							}
							else
							{
								Log.i(TAG, "Warning is null: " + map.toString());
							}
						}
					});
		 		}
		 		
		 		if (resp == HttpStatus.SC_RESET_CONTENT)
		 		{
					Log.i(TAG, "Refresh camera settings");
					getActivity().runOnUiThread(new Runnable()
					{
						public void run() 
						{
							beginSettingsDownload();
						}
					});
		 		}
		 		else if (resp == HttpStatus.SC_NO_CONTENT)
		 		{
					Log.i(TAG, "Go back to root settings");
		 			getActivity().runOnUiThread(new Runnable()
					{
						public void run() 
						{
							getFragmentManager().popBackStackImmediate();
						}
					});
		 		}
		 		else if (resp != HttpStatus.SC_OK)
		 		{
					Log.i(TAG, "Failed to post camera settings, changing back to old");
					// Restores the opposite of on, taken as the state before the toggle.
					map.put("value", on == true ? "0" : "1");
					getActivity().runOnUiThread(new Runnable()
					{
						public void run() 
						{
							sa.notifyDataSetChanged();
						}
					});
		 		}
		 		else
				{
					Log.i(TAG, "Posted camera settings");
				}
			}
		}, 0);
		_pool.execute(task);
    }
    
    /**
     * Switch toggled in the adapter. If warning is "YES" or warning_before exists, the post waits
     * for a yes/no dialog; otherwise it is posted at once.
     */
    public void OnCameraSettingsWidgetSwitch(final Object obj, final boolean on)
    {
		final CameraSettingsAdapter sa = (CameraSettingsAdapter)_settingsListView.getAdapter();

		if (obj.getClass() == HashMap.class)
		{
			@SuppressWarnings("unchecked")
			final HashMap<String,String> map = (HashMap<String,String>)obj; 	
			
			String warning = map.get("warning");
			String warning_before = map.get("warning_before");
			
			// Issue warning
			if ((warning != null && warning.equals("YES")) || warning_before != null)
			{
				// Show alert before accepting submission
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				                case DialogInterface.BUTTON_POSITIVE:
				            		postWidgetSwitchXML(sa, map, obj, on);
				                    break;

				                // Declining restores the opposite of on and redraws so the switch
				                // shows its earlier state.
				                case DialogInterface.BUTTON_NEGATIVE:
				                    // No button clicked, return things back to how they were
									map.put("value", on == true ? "0" : "1");
				                    getActivity().runOnUiThread(new Runnable()
									{
										public void run() 
										{
											sa.notifyDataSetChanged();
										}
									});
				                    break;
				            }
				    }
				};
				
				// With no custom text, the default warning quotes the setting's name with
				// underscores as spaces, so "Auto_Record" is shown as "Auto Record"; the map must
				// have a "name" here.
				if (warning_before == null)
				{
					warning_before = getActivity().getResources().getString(R.string.settings_change_warning);
					warning_before += " \"" + map.get("name").replace('_', ' ') + "\"";
				}
			    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setMessage(warning_before).setPositiveButton(R.string.yes, dialogClickListener)
			        .setNegativeButton(R.string.no, dialogClickListener).show();
			}
			else
			{
				postWidgetSwitchXML(sa, map, obj, on);
			}
		}
    }
    
    /**
     * Dismisses the dialog only on the second call after a lock; the first call just sets canhide.
     * Calls come from the end of postUrl and from the two-second timer, so a post finished in 0.5
     * s keeps the dialog until the 2 s mark, while a 5 s post keeps it for 5 s.
     */
    public void unlockUIDoneUpdates()
    {
    	if (canhide)
    	{
		    // With no activity attached, the dismissal runs directly on the calling thread.
		    if (getActivity() != null)
		    {
		    	getActivity().runOnUiThread(new Runnable()
		    	{
					public void run() 
					{
				    	if (applyingChanges != null)
				    	{
				    		applyingChanges.dismiss();
				    		applyingChanges = null;
				    	}
					}
		    	});
		    }
		    else
		    {
		    	if (applyingChanges != null)
		    	{
		    		applyingChanges.dismiss();
		    		applyingChanges = null;
		    	}
		    }
    	}
    	else
    	{
    		canhide = true;
    	}
    }
    
    /**
     * Resets the handshake at once on the calling thread, then shows the dialog and starts the
     * two-second timer on the UI thread.
     */
    public void lockUIForUpdates()
    {
		canhide = false;
		getActivity().runOnUiThread(new Runnable()
		{
			public void run() 
			{
				// A dialog still up from an earlier change is replaced, not left behind.
				if (applyingChanges != null)
					applyingChanges.dismiss();
				applyingChanges = new Dialog(getActivity(), R.style.ApplyingSettings);
				applyingChanges.setContentView(R.layout.applying_settings_layout);
				// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog's window reach the windows
				// behind it.
				applyingChanges.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				applyingChanges.setCancelable(false);
				applyingChanges.show();
				
				// Created on the UI thread, so the timer's unlock runs on the main looper.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				  @Override
				  public void run() {
				    unlockUIDoneUpdates();
				  }
				}, 2000);
			}
		});
    }
}
