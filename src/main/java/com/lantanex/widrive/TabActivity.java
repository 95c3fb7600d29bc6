/*
 * Hosts the app's three-tab screen (camera view, videos list, settings) and tracks whether a
 * camera is reachable from the searcher's local broadcasts. A searcher thread starts with each
 * session and stops with it. Its broadcasts set the camera address and GPS state, and show or hide
 * a "searching" overlay. While the activity is resumed, timers and async tasks download a GPS
 * assist file about once a day into private storage and then post it to the connected camera over
 * HTTP. onPause cancels both timers, and onResume starts the cycle again.
 */
package com.lantanex.widrive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cydenia.kvideo.ApplicationSessionFragmentActivity;
import com.cydenia.kvideo.CameraRequestHelper;
import com.cydenia.kvideo.CameraSearcherRunnable;
import com.cydenia.kvideo.CameraSettingsFragment;
import com.cydenia.kvideo.DateTimeFragment;
import com.cydenia.kvideo.KUtils;
import com.cydenia.kvideo.RootSettingsFragment;
import com.cydenia.kvideo.SocialNetworkHelper;
import com.cydenia.kvideo.VideosListFragment;
import com.cydenia.kvideo.ViewFinderFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class TabActivity extends ApplicationSessionFragmentActivity implements
		TabHost.OnTabChangeListener, DateTimeFragment.OnDateTimeChangedListener,
		CameraSettingsFragment.OnCameraSettingsFragmentListener {

	/**
	 * Tabs are added in the order Tab1, Tab2, Tab3, so index 1 elsewhere in this class is Tab2,
	 * the videos list.
	 */
	private TabHost				mTabHost;
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	/**
	 * The tab whose fragment is attached now; onTabChanged compares it with the new tab to skip
	 * reselecting the same one.
	 */
	private TabInfo				mLastTab   = null;
    private Dialog mSplashDialog;
    private Dialog mSearchDialog;
    private ArrayDeque<Fragment>  settingsFrags = new ArrayDeque<Fragment>();
    /**
     * Starts true and becomes false only in onResume, so broadcasts and task results that arrive
     * before the first resume, or after onPause, do not show dialogs or schedule timers.
     */
    private boolean _paused = true;
	private CameraSearcherRunnable _pinger;
	private static final String TAG = "TabActivity";
	private Thread _th = null;
	private static final String PREFS = "com.vicovation.sportcam";
	private static final String LAST_ASSIST_PREF = "com.vicovation.sportcam.lastassist";
	private Timer gpsAssistDownloadTimer;
	private Timer gpsAssistUploadTimer;
	/**
	 * The camera's last GPS assist time as reported in its status; null while disconnected or
	 * before any status with that time has arrived.
	 */
	private Date lastGpsAssistUpload = null;
	/**
	 * The empty string means no camera is connected; it is set from the ping broadcast's "address"
	 * extra and cleared on disconnect.
	 */
	private String ipAddress = "";
	/**
	 * Cleared when a connected camera's status has no GPS assist time; while false, failed
	 * downloads and uploads are not rescheduled.
	 */
	private boolean _hasgps = true;
	private final static int GOOGLE_PLAY_RESULT = 1001; // request code to pass to
														// google play services

	private boolean ignoreCameraMessages = false;
	
	/**
	 * Asks for a fresh camera search. For 5000 ms the ping receiver drops broadcasts, so a stale
	 * "connected" message cannot hide the overlay just shown. The flag is cleared from the Timer's
	 * own thread, not the UI thread.
	 */
	public void forceSearchRestart() {
		// ignore camera searcher changes for 5 seconds 
		ignoreCameraMessages = true;
		Timer tm = new Timer();
		tm.schedule(new TimerTask() {
			public void run() {
				ignoreCameraMessages = false;
			}
		}, 5000);
		showSearchingScreen();
		// Forgetting the camera's assist time and address makes uploadLatestGPSAssist wait,
		// polling every minute, until a new status arrives.
		lastGpsAssistUpload = null;
		ipAddress = "";
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_layout);
        // initialiseTabHost must run before anything else here, because showSearchingScreen reads
        // mTabHost.
        initialiseTabHost(savedInstanceState);
        // Restoring the saved tag fires onTabChanged through the listener that initialiseTabHost
        // has already installed.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        // initialise social networks
        SocialNetworkHelper.initSocialNetworkHelper("YOUR_FACEBOOK_APP_ID","YOUR_YOUTUBE_DEVELOPER_KEY");
        SocialNetworkHelper sh = SocialNetworkHelper.getInstance();
        sh.residAuthenticationError = R.string.error_authentication;
        sh.residFileNotFoundError = R.string.error_file_not_found;
        sh.residIllegalStateError = R.string.error_illegal_state;
        sh.residInternetError = R.string.error_internet_connection;
        sh.residIOError = R.string.error_io;
        sh.residJSONError = R.string.error_json;
        sh.residUnknownError = R.string.error_unknown;        
        // The app starts out disconnected, so the overlay is shown unless the current tab is the
        // videos list.
        showSearchingScreen();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
              
        // set dialog message
        alertDialogBuilder
            .setMessage(getResources().getString(R.string.startup_warning))
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
              });
 
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
 
        // show it
        alertDialog.show();
        
        // setup receiver for social network result
        LocalBroadcastManager.getInstance(this).registerReceiver(_shareFinished, new IntentFilter(SocialNetworkHelper.SHARE_FINISHED));
        // Both receivers registered here are removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(_cameraPing, new IntentFilter(CameraSearcherRunnable.LOCAL_PING_BROADCAST_CONSTANT));
        SocialNetworkHelper.getInstance().mainActivity = this;
        try {
            // Looks up the signing certificates of the named package. It logs the Base64 of each
            // certificate's SHA digest, and only logs if that package is installed.
            PackageInfo info = getPackageManager().getPackageInfo("com.vicovation.VicoViewer",PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
                } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        
        // The searcher is created per session, so each session start builds a new runnable on a
        // new thread and replaces _pinger.
        this.setOnSessionStartedListener(new ApplicationSessionFragmentActivity.SessionStartedListener(){
    	    @Override
			public void onSessionStarted() {
				Log.i( "WicorderDrive", "Starting session." );
				ArrayList<String> searchstr=new ArrayList<String>();
				searchstr.add("CR56");
				searchstr.add("CR56A");
				// The searcher is given this activity as context plus a list of search strings,
				// which are passed on unchanged.
				_pinger = new CameraSearcherRunnable(TabActivity.this,searchstr,"0.0.00");
				Thread th = new Thread ( _pinger );
				th.start();
			}
		});
        
    	this.setOnSessionStoppedListener(new ApplicationSessionFragmentActivity.SessionStoppedListener(){
    	    @Override
			public void onSessionStopped() {
				Log.i( "WicorderDrive", "Stopping session." );
				// Stopping only clears the searcher's running flag; the thread is not joined.
				if (_pinger != null)
					_pinger.running = false;
			}
		});
    }

	@Override
	protected void onDestroy() {		
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_shareFinished);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_cameraPing);
	}

	/**
	 * Shows a failure dialog naming the shared object, only while resumed; successful shares are
	 * ignored.
	 */
	private BroadcastReceiver _shareFinished = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  boolean success = intent.getBooleanExtra("success", false);
			  if (!success && !_paused) {
	          	SocialNetworkHelper.SocialNetworkObject obj = (SocialNetworkHelper.SocialNetworkObject) intent.getSerializableExtra("object");
	          	AlertDialog.Builder builder= new AlertDialog.Builder(TabActivity.this);
	          	builder.setMessage(getResources().getString(R.string.failed_to_share) + obj.name).show();
			  }
		  }
	};
	/**
	 * Handles the searcher's ping broadcasts. A connected ping hides the overlay, stores the
	 * address and reads the camera's GPS assist state. A disconnected ping shows the overlay and
	 * clears both the address and the assist time.
	 */
	private BroadcastReceiver _cameraPing = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
				if (ignoreCameraMessages)
				{
					KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "ignoring messages for now");
				}
				else
				{
					boolean connected = intent.getBooleanExtra("connected", false);
					String address = intent.getStringExtra("address");
					if (connected) {
						removeSearchingScreen();
						CameraRequestHelper.CameraStatus status = (CameraRequestHelper.CameraStatus) intent.getSerializableExtra("status");
						// A connected ping without a status leaves _hasgps and the stored assist
						// time as they were.
						if (status != null)
						{
							if (status.lastGPSAssist != null)
							{
								lastGpsAssistUpload = status.lastGPSAssist;
								_hasgps = true;
							}
							else
								_hasgps = false;
						}
						ipAddress = address;
					} else {
						showSearchingScreen();
						lastGpsAssistUpload = null;
						ipAddress = ""; // empty IP address
					}
				}
		  }
	};
	
	/**
	 * Cancelling both timers stops the download and upload loops. onResume starts them again
	 * through checkForLatestGPSAssist.
	 */
	@Override
	protected void onPause() {
		super.onPause();
    	_paused = true;
    	if (gpsAssistDownloadTimer != null)
    	{
	    	gpsAssistDownloadTimer.cancel();
	    	gpsAssistDownloadTimer = null;
    	}
    	if (gpsAssistUploadTimer != null)
    	{
    		gpsAssistUploadTimer.cancel();
    		gpsAssistUploadTimer = null;
    	}
	}

    /**
     * Shows the overlay unless one exists already or the videos-list tab is current, so that tab
     * stays usable without a camera. The dialog is built on the UI thread because ping broadcasts
     * and timers may call this from elsewhere.
     */
    void showSearchingScreen()
    {
        if (mSearchDialog == null && mTabHost.getCurrentTab() != 1) {
            // Runs on the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                	Log.i(TAG,"display search screen");
                	mSearchDialog = new Dialog(TabActivity.this, R.style.SplashScreen);
                	mSearchDialog.setContentView(R.layout.searching_for_camera_overlay);
                    // This flag lets touches outside the dialog's window pass through to the
                    // activity behind it.
                    mSearchDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    mSearchDialog.setCancelable(true);
                    // Cancelling the dialog, for example with the back key, closes the whole
                    // activity.
                    mSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
			    			KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Searching screen cancelled");
							finish();
						}
					});
                    mSearchDialog.show();
                    Button cancel = (Button) mSearchDialog.findViewById(R.id.cancelSearchButton);
                    cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Switching to index 1 fires onTabChanged for the videos list, which
							// does not show the overlay again. The dialog is then dropped so a
							// later call can create a new one.
							mTabHost.setCurrentTab(1);
							mSearchDialog.dismiss();
							mSearchDialog = null;
						}});
                }
            });
        }    	
    }
    
    // Removes the Dialog that displays the search screen
    void removeSearchingScreen()
    {
        // Only a dialog that already exists is dismissed. The field is cleared on the UI thread
        // together with the dismiss.
        if (mSearchDialog != null) {
        	runOnUiThread(new Runnable() {
				public void run() {
                    mSearchDialog.dismiss();
                    mSearchDialog = null;
				}
            });
        }
    }
    
    /**
     * Removes the Dialog that displays the splash screen
     */
    protected void removeSplashScreen() {
        // Besides closing the splash dialog, this shows the same startup warning dialog that
        // onCreate shows.
        if (mSplashDialog != null) {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.warning));
              
        // set dialog message
        alertDialogBuilder
            .setMessage(getResources().getString(R.string.startup_warning))
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
              });
 
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
 
        // show it
        alertDialog.show();        
    }
 
    /**
     * Shows the splash screen over the full Activity
     */
    protected void showSplashScreen() {
        mSplashDialog = new Dialog(this, R.style.SplashScreen);
        mSplashDialog.setContentView(R.layout.splash_layout);
        mSplashDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();
 
        // Set Runnable to remove splash screen just in case
        final Handler handler = new Handler();
        // Removes the splash after 4000 ms in any case, since the dialog itself cannot be
        // cancelled.
        handler.postDelayed(new Runnable() {
          public void run() {
            removeSplashScreen();
          }
        }, 4000);
    }

	/**
	 * Builds the three tabs. Each TabInfo is stored under its tag so onTabChanged can find the
	 * fragment to attach. The first tab is selected by a direct onTabChanged call before the
	 * listener is installed.
	 */
	private void initialiseTabHost(Bundle args)
	{
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup();
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View t1 = inflater.inflate(R.layout.tab1_bg, null);
		View t2 = inflater.inflate(R.layout.tab2_bg, null);
		View t3 = inflater.inflate(R.layout.tab3_bg, null);
		TabInfo tabInfo = null;
		TabHost.TabSpec tab = mTabHost.newTabSpec("Tab1");
		tab.setIndicator(t1);
		addTab(this,mTabHost, tab, (tabInfo = new TabInfo("Tab1", ViewFinderFragment.class, args)));
		mapTabInfo.put(tabInfo.tag, tabInfo);
		tab = mTabHost.newTabSpec("Tab2");
		tab.setIndicator(t2);
		addTab(this, mTabHost, tab, (tabInfo = new TabInfo("Tab2", VideosListFragment.class, args)));
		mapTabInfo.put(tabInfo.tag, tabInfo);
		tab = mTabHost.newTabSpec("Tab3");
		tab.setIndicator(t3);
		// menu_items and api_paths are parallel lists: entry i of one belongs to entry i of the
		// other. The last menu item has no API path.
		ArrayList<String> menu_items = new ArrayList<String>();
		menu_items.add(getResources().getString(R.string.camera_settings));
		menu_items.add(getResources().getString(R.string.system_settings));
		menu_items.add(getResources().getString(R.string.alert_settings));
		menu_items.add(getResources().getString(R.string.cloud_settings));
		menu_items.add(getResources().getString(R.string.ldws_settings));
		menu_items.add(getResources().getString(R.string.system_information));
		ArrayList<String> apis = new ArrayList<String>();
		apis.add(getResources().getString(R.string.api_camera_settings));
		apis.add(getResources().getString(R.string.api_system_settings));
		apis.add(getResources().getString(R.string.api_alert_settings));
		apis.add(getResources().getString(R.string.api_cloud_settings));
		apis.add(getResources().getString(R.string.api_ldws_settings));
		apis.add("NO API - handled internally");
		Bundle settings_args = new Bundle();
		settings_args.putStringArrayList("menu_items", menu_items);
		settings_args.putStringArrayList("api_paths",apis);
		Log.i(TAG,"adding settings fragment tab");
		// Only the settings tab gets its own argument bundle; the other two reuse the activity's
		// saved state bundle, which may be null.
		addTab(this, mTabHost, tab, (tabInfo = new TabInfo("Tab3", RootSettingsFragment.class, settings_args)));
		mapTabInfo.put(tabInfo.tag, tabInfo);
		// Default to first tab
		this.onTabChanged("Tab1");
		// The listener is installed after the first tab has been attached by hand, so later tab
		// switches reach onTabChanged through it.
		mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * Each tab shows an empty placeholder view, because the real content is the fragment that
	 * onTabChanged puts into the separate content container.
	 */
	private static void addTab(TabActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo)
	{
		// Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
		String tag = tabSpec.getTag();
		// Check to see if we already have a fragment for this tab, probably
		// from a previously saved state.  If so, deactivate it, because our
		// initial state is that a tab isn't shown.
		tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		// A restored fragment is detached at once. Otherwise it would stay visible alongside the
		// one onTabChanged attaches; the pending transaction is run before the tab is added.
		if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.detach(tabInfo.fragment);
			ft.commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		}

		tabHost.addTab(tabSpec);
	}

	/**
	 * Swaps fragments when the tab changes. The old tab's fragment is detached, so its state is
	 * kept for later. The new tab's fragment is created on first use, and attached again on later
	 * visits.
	 */
	@Override
	public void onTabChanged(String tag) {

		// if a tab other than the videos list is selected but the app is not connected to the Widrive, display the "searching" screen
		if (ipAddress == "" && mTabHost.getCurrentTab()!=1) {
			// While disconnected, any tab other than the videos list gets the overlay.
			showSearchingScreen();
		}
		TabInfo newTab = this.mapTabInfo.get(tag);
		// Choosing the current tab again does nothing, and its back stack is left as it is.
		if (mLastTab != newTab)
		{
			// clear backstack when navigating from tab to tab
			getSupportFragmentManager().popBackStack("CameraSettingsBackStack",FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// Pops the named back-stack entry and everything above it, so a settings sub-screen
			// does not carry over into another tab.
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			if (mLastTab != null) {
				if (mLastTab.fragment != null)
					ft.detach(mLastTab.fragment);
			}
			if (newTab != null) {
				if (newTab.fragment == null) {
					Bundle args = newTab.args;
					if (args == null)
						args = new Bundle();
					// The address is written into the tab's own argument bundle only when its
					// fragment is first created. A fragment built while disconnected therefore
					// gets an empty address, and later reattachment does not update it.
					args.putString("address", ipAddress);
					newTab.fragment = Fragment.instantiate(this,newTab.clss.getName(), args);
					ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
				} else {
					ft.attach(newTab.fragment);
				}
			}
			mLastTab = newTab;
			ft.commit();
			// Running the transaction at once means the new fragment is attached before this
			// method returns.
			this.getSupportFragmentManager().executePendingTransactions();
		}
	}


	class TabFactory implements TabHost.TabContentFactory 
	{
		private final Context mContext;

		public TabFactory(Context context) {
			mContext = context;
		}

		/** (non-Javadoc)
		 * @see android.widget.TabHost.TabContentFactory#createTabContent(java.lang.String)
		 */
		public View createTabContent(String tag) 
		{
			// A zero-size view, because the tab's content lives in the fragment container instead.
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	private class TabInfo 
	{
		private String tag;
		private Class clss;
		private Bundle args;
		/**
		 * Null until the tab is first shown, unless a fragment with this tag was restored by the
		 * fragment manager.
		 */
		private Fragment fragment;
		TabInfo(String tag, Class clazz, Bundle args) 
		{
			this.tag = tag;
			this.clss = clazz;
			this.args = args;
		}
	}

	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();
	}


    @Override
    public void onResume()
    {
    	super.onResume();
    	_paused = false;
    	// If Play Services are missing or need an update, the library's error dialog is shown with
    	// request code 1001, when it provides one.
    	int ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    	if (ret != ConnectionResult.SUCCESS)
    	{
    		Dialog d = GooglePlayServicesUtil.getErrorDialog(ret,this,GOOGLE_PLAY_RESULT);
    		if (d != null)
    			d.show();
    	}
    	// see if new GPS assist download is required
    	checkForLatestGPSAssist();

    }

	/**
	 * Only share requests are handled here. A RESULT_OK answer resumes the pending share; any
	 * other result cancels it.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data) 
	{	   
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SocialNetworkHelper.SHARE_REQUEST)
		{
			SocialNetworkHelper sh = SocialNetworkHelper.getInstance();
			if (resultCode == RESULT_OK) {
				sh.resumeSharing(this);
			} else {
				sh.cancelResume(this);
			}
		}  
	}
	
	/**
	 * Download a new assist file if it has been more than 24 hours since the last download attempt
	 */
	private void checkForLatestGPSAssist() {
		// The last successful download time is kept in shared preferences in milliseconds, with 0
		// when none has happened. On the very first run the gap is therefore far above 86,400,000
		// ms, so a download starts.
		SharedPreferences pref = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long lastdl = pref.getLong(LAST_ASSIST_PREF, 0);
		long timenow = new Date().getTime();
		// The limit is 1000*60*60*24 = 86,400,000 ms. For example, a download 10 hours ago gives a
		// gap of 36,000,000 ms, so this re-checks in 24 hours and meanwhile uploads the file
		// already stored.
		long diff = timenow - lastdl;
		// if it has been 24 hours, download a new assist file
		if (diff > (1000 * 60 * 60 * 24)) // 24 hours
			downloadLatestGPSAssist();
		else {
			// update next download time
			gpsAssistDownloadTimer = new Timer();
			// The timer thread hands control back to the UI thread, because the check schedules
			// tasks and reads fields set there.
			gpsAssistDownloadTimer.schedule(new TimerTask() {
				public void run() {
					// switch to UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							checkForLatestGPSAssist();
						}
					});
				}
			}, 1000 * 60 * 60 * 24);
			// update camera with same data
			 uploadLatestGPSAssist();
		}
	}
	
	/**
	 * Fetches the assist data in the background. On success onPostExecute records the time and
	 * starts the upload.
	 */
	private void downloadLatestGPSAssist() {
		DownloadGPSAssistAsyncTask dlt = new DownloadGPSAssistAsyncTask();
		dlt.execute("http://alp.u-blox.com/current_14d.alp");
	}
	
	/**
	 * Uploads only when the stored file is newer than the camera's copy. With no camera status
	 * yet, it polls every 60,000 ms until the ping receiver sets the assist time.
	 */
	private void uploadLatestGPSAssist() {
		SharedPreferences pref = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long lastdl = pref.getLong(LAST_ASSIST_PREF, 0);
		// if object exists, see if it is older than one hour
		if (lastGpsAssistUpload != null) {
			long lastCameraGPS = this.lastGpsAssistUpload.getTime();
			// For example, a download at T and a camera copy from T minus 2 hours give 7,200,000
			// ms, above 3,600,000, so the file is posted. A camera copy only 30 minutes older is
			// left alone.
			if (lastdl - lastCameraGPS > (1000 * 60 * 60)) // one hour
			{
				// do upload
				UploadGPSAssistAsyncTask upt = new UploadGPSAssistAsyncTask();
				// The address comes from the latest connected ping. The task result only decides
				// whether a retry is scheduled.
				upt.execute("http://" + ipAddress + "/cgi-bin/api/gps");
			}
		} else {
			// check again in one minute
			gpsAssistUploadTimer = new Timer();
			gpsAssistUploadTimer.schedule(new TimerTask() {
				public void run() {
					// switch to UI thread
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							uploadLatestGPSAssist();				
						}});
				}
			}, 1000 * 60); // 1 minute
		}
	}

	/**
	 * Streams the response body into the private assist file. It returns 0 only after a full copy
	 * with HTTP 200, and -1 on any caught exception or other status.
	 */
	private class DownloadGPSAssistAsyncTask extends AsyncTask<String,Integer,Long> {

		@Override
		protected Long doInBackground(String... url) {
			HttpClient client = new DefaultHttpClient();
			HttpGet conn = new HttpGet(url[0]);
			BufferedOutputStream outputStream = null;
			try {
				HttpResponse response = client.execute(conn);
				// an error answer is not assist data: the file kept so far stays
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					return -1L;
				BufferedInputStream inputStream = new BufferedInputStream(response.getEntity().getContent());
				// Opening the file in private mode replaces any earlier contents once the body
				// starts copying.
				outputStream = new BufferedOutputStream(openFileOutput("ublox.alp", Context.MODE_PRIVATE));
				int bytesread;
				int len = 1024;
				byte[] buffer = new byte[len]; // 1K buffer
				// Copies in 1024-byte chunks until read returns -1 at the end of the body.
				while ((bytesread = inputStream.read(buffer)) != -1)
					outputStream.write(buffer, 0, bytesread);
				inputStream.close();
				outputStream.flush();
				outputStream.close();
				return 0L;
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (IllegalStateException e) {
			} finally {
				// closes the connection, and with it the input stream
				client.getConnectionManager().shutdown();
				// Closing again after a successful close in the try block is harmless. The second
				// close matters when an exception skipped the first one.
				try {
					if (outputStream != null)
						outputStream.close();
				} catch (IOException e) {
				}
			}
			return -1L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {			
		}

		/**
		 * Runs on the UI thread. A success is recorded and, while resumed, uploaded to the camera.
		 * The next check is then scheduled 24 hours out after a success, or 60,000 ms after a
		 * failure.
		 */
		@Override
		protected void onPostExecute(Long result) {
			long timeout = 1000 * 60 * 60 * 24; // 24 hours
			if (result == 0) {
				SharedPreferences pref = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				long timenow = new Date().getTime();
				pref.edit().putLong(LAST_ASSIST_PREF, timenow).commit();				
				if (!_paused)
					uploadLatestGPSAssist();
			} else
				timeout = 1000 * 60; // retry after 1 minute
			// set up next download time, unless paused meanwhile: onResume checks again
			if (_hasgps && !_paused)
			{
				gpsAssistDownloadTimer = new Timer();
				gpsAssistDownloadTimer.schedule(new TimerTask() {
					public void run() {
						// switch to UI thread
						runOnUiThread(new Runnable() {
							public void run() {
								checkForLatestGPSAssist();
							}
						});
					}
				}, timeout);
			}
		}
	}
	
	/**
	 * Posts the stored assist file as the request body to the URL given. It returns 0 only when
	 * the camera answers HTTP 200.
	 */
	private class UploadGPSAssistAsyncTask extends AsyncTask<String,Integer,Long> {

		@Override
		protected Long doInBackground(String... url) 
		{
			HttpClient client = new DefaultHttpClient();
			HttpPost conn = new HttpPost(url[0]);
			try {
				// The file is the one written by the download task; a missing file surfaces as an
				// IOException during the request, giving -1.
				File newfile = getFileStreamPath("ublox.alp");
				FileEntity body = new FileEntity(newfile,"binary/octet-stream");
				conn.setEntity(body);
				HttpResponse response = client.execute(conn);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return 0L;
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (IllegalStateException e) {
			} finally {
				client.getConnectionManager().shutdown();
			}
			
			return -1L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {			
		}

		/**
		 * A success schedules nothing more; the next upload comes from the download cycle. A
		 * failure retries after 60,000 ms, but only while resumed and with a GPS-capable camera.
		 */
		@Override
		protected void onPostExecute(Long result) {
			if (result != 0)
			{
				long timeout = 1000 * 60; // try again in a minute			
				if (_hasgps && !_paused)
				{
					gpsAssistUploadTimer = new Timer();			
					gpsAssistUploadTimer.schedule(new TimerTask() {public void run() {runOnUiThread(new Runnable() {public void run() {uploadLatestGPSAssist(); } }); } }, timeout);
				}
			}
		}		
	}


	/**
	 * Callback from the date/time picker. It applies the new value to the fragment tagged
	 * "CameraSettings" only when update is true, then always pops one back-stack entry to return
	 * to the settings screen.
	 */
	@Override
	public void onDateTimeChanged( Fragment f, int id, String newvalue, boolean update )
	{
		Fragment frag = this.getSupportFragmentManager().findFragmentByTag("CameraSettings");
		CameraSettingsFragment sfrag = (CameraSettingsFragment)frag;
		if (update)
		{
			sfrag.changeString(id, newvalue);
		}
		getSupportFragmentManager().popBackStack();
	}

	/**
	 * The settings fragment calls this to ask for a reconnect. It goes through forceSearchRestart,
	 * so pings are ignored for 5 seconds and the overlay returns.
	 */
	public void CameraSettingsRequestReconnect() {
		forceSearchRestart();
	}
}
