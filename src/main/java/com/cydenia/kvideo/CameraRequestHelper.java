/*
 * Fetches video lists, thumbnails and details from a camera over HTTP, or builds a video list from
 * movie files on local storage, and reports each result through the listener callbacks. Each
 * request method wraps its work in a FutureTask and hands it to a one-thread executor, so requests
 * run one after another off the calling thread. Network reads go through downloadUrl, which keeps
 * the open HttpURLConnection in currentRequest so cancelCurrentRequest can disconnect it and raise
 * the cancelled flag that suppresses the callback; every task clears that flag when it starts.
 * CameraStatus, VideoDetails and Video are data holders filled from camera strings or local files.
 */
package com.cydenia.kvideo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class used to talk to the camera in order to
 * discover video lists, details and thumbnails.
 *
 */
public class CameraRequestHelper {
	protected static final String TAG = "CameraRequestHelper";
	/**
	 * Gates most of the Log calls below; while false those messages are skipped.
	 */
	private static boolean DEBUG = false;
	/**
	 * One-thread executor that runs every request in submission order; cancelAllRequests swaps in
	 * a new one, so the field is not final.
	 */
	private ExecutorService _pool = null;
	/**
	 * Written on the pool thread by downloadUrl and read by cancelCurrentRequest from another
	 * thread, hence volatile; cleared once a stream is closed or the request is cancelled.
	 */
	private volatile HttpURLConnection currentRequest = null;
	private OnCameraRequestListener mCallback;
	/**
	 * Set by cancelCurrentRequest and reset at the start of each task; when it is true at the end
	 * of a task the listener is not called.
	 */
	private boolean cancelled = false;
	/**
	 * Activity whose UI thread runs the local directory listing.
	 */
	private Activity context;
	/**
	 * Subfolder under the public Movies directory that the local listing scans.
	 */
	public final static String CAMERA_PATH = "cameraMovies";

	/**
	 * Helper class used to create callbacks that the camera requests will be
	 * sent back to.
	 *
	 */
	public interface OnCameraRequestListener {
		public void OnCameraRequestGotVideoList(boolean success, ArrayList<Video> videos);
		public void OnCameraRequestGotVideoThumbnail(boolean success, Video video);
		public void OnCameraRequestGotVideoDetails(boolean success, Video video);
	}

	/**
	 * Built from raw camera strings: each present field is parsed, counted in count, and most also
	 * append an ID to items. Strings that fail to parse throw NumberFormatException out of the
	 * constructor.
	 */
	public static class CameraStatus implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * IDs appended to items to record which fields were present; items keeps constructor
		 * order, not numeric order.
		 */
		public final static int STATUS_ITEM_ID_FW           = 7;
		public final static int STATUS_ITEM_ID_TEMP         = 5;
		public final static int STATUS_ITEM_ID_FIXTYPE      = 2;
		public final static int STATUS_ITEM_ID_BATTERY      = 9;
		public final static int STATUS_ITEM_ID_SDCARD_CAP   = 3;
		public final static int STATUS_ITEM_ID_SDCARD_FREE  = 4;
		public final static int STATUS_ITEM_ID_LAST_GPS_ASSIST = 1;
		public final static int STATUS_ITEM_ID_CALIBRATED = 8;
		public final static int STATUS_ITEM_ID_MODEL        = 6;

		public Date lastGPSAssist;
		public Integer fixType;
		public long sdcardCapacity;
		public long sdcardFree;
		public int battery;
		public String calibrated;
		public String fwVersion;
		public Integer temperature;
		public String model;
		public int recording;
		/**
		 * GPS assist and fix count together as one field; battery and recording are never counted.
		 */
		public int count = 0;
		public ArrayList<Integer> items = new ArrayList<Integer>();

		public CameraStatus(String gpsAssist,
				String fix,
				String sdCap,
				String sdFree,
				String temp,
				String fwVersion,
				String model,
				String calibrated,
				String battery,
				Boolean disp_battery,
				String recording) {

      // gpsAssist is in seconds since 1970 and Date takes milliseconds, so "1400000000" becomes
      // 1400000000000 ms. One count but two item IDs are added here.
      if (gpsAssist != null && fix != null) {
      	Long epoch = Long.valueOf(gpsAssist);
				if(DEBUG)
				Log.i(TAG, "GPS Assist string: " + gpsAssist + " to long: " + String.valueOf(epoch));
				lastGPSAssist = new Date(epoch*1000);
				fixType = Integer.valueOf(fix);
				items.add(STATUS_ITEM_ID_LAST_GPS_ASSIST);
				items.add(STATUS_ITEM_ID_FIXTYPE);
				count += 1;
      } else {
      	lastGPSAssist = null;
      	fixType = null;
      }

			if(DEBUG)
			Log.i(TAG, "sdcap: " + sdCap);
			// Capacity is counted but, like fwVersion, adds no ID to items.
			if(sdCap != null && !sdCap.isEmpty()) {
				sdcardCapacity = Long.valueOf(sdCap);
				count += 1;
			}

			if(sdFree != null && !sdFree.isEmpty()) {
				sdcardFree = Long.valueOf(sdFree);
				items.add(STATUS_ITEM_ID_SDCARD_FREE);
				count += 1;
			}

			if(temp != null && !temp.isEmpty()) {
				temperature = Integer.valueOf(temp);
				items.add(STATUS_ITEM_ID_TEMP);
				count += 1;
			}

			if(model != null && !model.isEmpty()) {
				this.model = model;
				items.add(STATUS_ITEM_ID_MODEL);
				count += 1;
			}

			if(fwVersion != null && !fwVersion.isEmpty()) {
				this.fwVersion = fwVersion;
				count += 1;
			}

			if(calibrated != null && !calibrated.isEmpty()) {
				this.calibrated = calibrated;
				items.add(STATUS_ITEM_ID_CALIBRATED);
				count += 1;
			}

			// Battery is parsed but not counted; disp_battery alone decides whether its ID is
			// listed, and being a Boolean it is unboxed here, so null would throw.
			if(battery != null && !battery.isEmpty()) {
				this.battery = Integer.valueOf(battery);
				if (disp_battery)
					items.add(STATUS_ITEM_ID_BATTERY);
			}

			if(recording != null && !recording.isEmpty()) {
				this.recording = Integer.valueOf(recording);
			} else {
				// -1 marks a missing recording value.
				this.recording = -1;
			}
		}

		@Override
		public String toString() {
			String debug = "";

			if (lastGPSAssist != null)
				debug += "Last GPS Assist upload: " + lastGPSAssist.toString() + ",\n";

			if (fixType != null)
				debug += "Fix type: " + fixType + ",\n";

			debug += "SDCard: Capacity = " + String.valueOf(sdcardCapacity) +
					", Free = " + String.valueOf(sdcardFree) + ",\n";

			debug += "Temperature: " + temperature + " C,\n";
			debug += "Battery: " + String.valueOf(battery) + "\n";
			return debug;
		}
	}

	public static class VideoDetails {
		public VideoDetails(String name,
		   String url,
		   String duration_ms,
		   String timestamp_s_1970,
		   boolean emergency) {
			this.name = name;
			this.url = url;

			// Milliseconds become HH:MM:SS: 3725000 gives 3725 s, then 62 min 5 s, then 1 h 2 min,
			// so "01:02:05". An empty string gives an empty duration.
			if (!"".equals(duration_ms)) {
				int seconds = (Integer.parseInt(duration_ms)/1000);
				int minutes = seconds/60;
				seconds = seconds % 60;
				int hours = minutes/60;
				minutes = minutes % 60;
				this.duration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
			}
			else
				this.duration = "";

			// Seconds since 1970 are formatted in GMT as a date and a 12-hour time; 0 gives
			// "1970-01-01" and "12:00:00" with the locale's AM marker. The raw string is kept in
			// epoch.
			if (!"".equals(timestamp_s_1970)) {
				Long epoch = Long.valueOf(timestamp_s_1970);
		  	Date d = new Date(epoch*1000);
		  	SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd",  Locale.getDefault());
		  	SimpleDateFormat tformat = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault());
		  	dformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		  	tformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		  	this.date = dformat.format(d);
		  	this.time = tformat.format(d);
		  	this.epoch = timestamp_s_1970;
			}
			else {
				this.date = "";
				this.time = "";
				this.epoch = "";
			}
			this.emergency = emergency;
		}

		public String name;
		public String url;
		public String duration;
		public String date;
		public String time;
		public String epoch;
		public boolean emergency;
		/**
		 * Set only by the local listing, to the file on disk.
		 */
		public File localFile;
	}

	public static class Video implements Serializable  {
		private static final long serialVersionUID = 1L;
		public final String name;
		public Bitmap thumbnail = null;
		public VideoDetails details = null;
		/**
		 * Position in the list; -1 until a list request assigns it.
		 */
		public int index = -1;
		public boolean exists = false;
		public boolean downloading = false;
		public boolean getting_details = false;

		public Video(String name) {
			this.name = name;
		}
	}

	/**
	 * @param context fragment that receives the request callbacks
	 */
	public CameraRequestHelper(Fragment context) {
		// The fragment itself must implement OnCameraRequestListener; the cast failure is rethrown
		// with a message naming the fragment.
		this.context = context.getActivity();
		try {
			mCallback = (OnCameraRequestListener) context;
		} catch (ClassCastException e) {
		    throw new ClassCastException(context.toString()
		            + " must implement OnCameraRequestListener");
	    }
		// A single thread makes queued requests run strictly one after another.
		_pool = Executors.newFixedThreadPool(1);
	}

	/**
	 * Requests the video list, either from the camera device (parsing the
	 * video names xml) or from the local movies directory, and returns the list
	 * @param address IP address of the device
	 * @param source "camera" to ask the device, anything else to list local files
	 * @return FutureTask
	 */
	public FutureTask<Integer> requestVideoList(final String address, final String source) {
		// The Integer result is the fixed 0; the returned task is useful only to wait for or
		// cancel the request.
		FutureTask<Integer> task = new FutureTask<Integer>(new Runnable() {
			public void run() {
				cancelled = false;
				InputStream is = null;
				ArrayList<Video> videos = null;
				boolean success = false;
				// Any source other than "camera" takes the local-file branch below.
				if(source.equals("camera")) {
					if(DEBUG)
						Log.i(TAG, "Starting settings download and parse task");
					try {
						is = downloadUrl(String.format("http://%s/cgi-bin/api/video/names", address));
						// downloadUrl returns null instead of throwing on most errors, so success
						// stays false and the listener receives a null list.
						if (is != null) {
							if(DEBUG)
								Log.i(TAG, "Downloaded settings xml");
							CameraXMLParser sparser = new CameraXMLParser();
							try {
								videos = sparser.parseVideoList(is);
								// Index mirrors list position, and exists records whether the
								// matching .mp4 is already stored locally.
								for (int i = 0; i < videos.size(); ++i) {
									Video v = videos.get(i);
									v.index = i;
									File f = Helpers.getFileForName(v.name, ".mp4");
									v.exists = f.exists();
									if (v.exists) {
										if(DEBUG)
											Log.i(TAG, "Video exists in file system!");
									}
									else {
										if(DEBUG)
											Log.i(TAG, f.getAbsolutePath() + " Does not exist");
									}
								}
								success = true;
							} catch (XmlPullParserException e) {
								if(DEBUG)
									Log.i(TAG, "Failed to parse video names xml " + e.toString());
								success = false;
							}
						}
					} catch (IOException e) {
						if(DEBUG)
							Log.i(TAG, "Failed to download video names xml");
						success = false;
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					if(DEBUG)
						Log.i(TAG, "Finished download and parse task");

          // This callback runs on the pool thread, not the UI thread.
          if (!cancelled)
            mCallback.OnCameraRequestGotVideoList(success, videos);
				}
				else {

					// The local listing is posted to the UI thread, so the pool task ends at once
					// and the next queued request may start before this listing finishes.
					CameraRequestHelper.this.context.runOnUiThread(new Runnable() {
					 @Override
					 public void run() {
							ArrayList<Video> videos = new ArrayList<Video>();
							if(DEBUG)
								Log.i(TAG, "getting file dir");
							// Only subdirectories one level below this folder are scanned; files
							// lying directly in it are ignored.
							File maindir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), CAMERA_PATH);

							if(DEBUG)
								Log.i(TAG, "Creating file dir " + maindir.toString() );

							if(DEBUG)
							Log.i(TAG, "listing dir " + maindir.toString() );

							File[] files = maindir.listFiles();
							// One retriever is reused for every file and released after the loop.
							MediaMetadataRetriever mdr = new MediaMetadataRetriever();
							String duration_in_ms = "";
							// listFiles returns null for a missing or unreadable folder, which
							// yields an empty list still reported as success.
							if( files != null) {
								if(DEBUG)
									Log.i(TAG, "Found " + String.valueOf(files.length) + " files in dir " + maindir.getAbsolutePath());
								for(int i = 0; i < files.length; i++) {
									if(files[i].isDirectory()) {
										File deeperdir = new File(files[i].getAbsolutePath());
										if(DEBUG)
											Log.i(TAG, "Found dir/file at " + files[i].getAbsolutePath());

										File[] actualfiles = deeperdir.listFiles();

										for(int x = 0; x < actualfiles.length; x++) {
											if(DEBUG)
												Log.i(TAG, "Found file at " + actualfiles[x].getAbsolutePath());
											String name = actualfiles[x].getName();
											// Names are cut at the last '-', else at the last '.':
											// "EMG-1400000000.mp4" gives "EMG" and epoch
											// "1400000000", "clip.mp4" gives "clip" and no epoch;
											// a name with neither character makes substring throw.
											int val = name.lastIndexOf('-');
											String shortened;
											//Shorten the filenames ala "EMG-11111111111.mp4"
											//to simply be "EMG" and "NRM"
											if(val != -1)
												shortened = name.substring(0, name.lastIndexOf('-'));
											else
												shortened = name.substring(0, name.lastIndexOf('.'));
											// The video name joins subfolder and short name, so a
											// folder "a" holding "EMG-1400000000.mp4" gives
											// "a/EMG".
											Video v = new Video(files[i].getName() + File.separator + shortened);

											//Update index for list adapter
											v.index = videos.size();
											//Retrieve emergency tag from filename
											boolean emg = shortened.contains("EMG") ? true : false;
											// Without a '-' no epoch is taken, so VideoDetails
											// leaves date and time empty.
											String epoch = "";
											//Retrieve EPOCH from filename
											if(val != -1)
												epoch = name.substring(name.lastIndexOf('-') + 1, name.lastIndexOf('.'));

											//retrieve duration of video
											duration_in_ms = "";
											// If metadata cannot be read, duration stays empty
											// rather than failing the listing.
											try {
												mdr.setDataSource(actualfiles[x].getAbsolutePath());
												duration_in_ms = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
												if (duration_in_ms == null)
													duration_in_ms = "";
											} catch (Exception e) {
												if(DEBUG)
													Log.i(TAG, "failed to set data source for mediametadataretriever");
											}
											Log.i(TAG, "epoch is " + epoch + " DATETIME is " + mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
											//Update video details
											v.details = new VideoDetails(shortened, actualfiles[x].getAbsolutePath().toString(), duration_in_ms, epoch, emg);
											//Add local video file to details
											v.details.localFile = actualfiles[x];
											//Add video to list
											videos.add(v);

										}
									}
								}
							}
							try {
								mdr.release();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Reported as success however many files were found.
							if (!cancelled)
								mCallback.OnCameraRequestGotVideoList(true, videos);
					 }
					});
				}
			}
		}, 0);

		// execute is used, so the callback is the only result channel.
		_pool.execute(task);

		return task;
	}

	/**
	 * Currently responsible only for requesting video thumbnails
	 * @param address
	 * @param video
	 */
	public void requestVideoThumbnail(final String address, final Video video) {
		// Set before queuing and cleared only after the callback, so it stays true while the
		// listener runs.
		video.downloading = true;
		FutureTask<Integer> task = new FutureTask<Integer>(new Runnable() {
			public void run() {
				cancelled = false;
				InputStream is = null;
				String url;
				boolean success = false;
				if(DEBUG)
					Log.i(TAG, "Starting thumbnail request for " + video.name);

				try {
					// The video name is placed in the URL path as given.
					url = String.format("http://%s/cgi-bin/api/video/thumbnail/%s", address, video.name);
					is = downloadUrl(url);
					if (is != null) {
						if(DEBUG)
							Log.i(TAG, "Downloaded video thumbnail");
						byte[] img = inputStreamToByteArray(is);
						if (DEBUG)
							Log.i(TAG, "Downloaded thumbnail of size " + String.valueOf(img.length));
						// decodeByteArray returns null for bytes it cannot decode, which leaves
						// thumbnail null and success false.
						video.thumbnail = BitmapFactory.decodeByteArray(img, 0, img.length);
					}
				} catch (IOException e) {
					if(DEBUG)
						Log.i(TAG, "Failed to download/convert video thumbnail");
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							if (DEBUG) Log.i(TAG, "closing connection");
							is.close();
							// Clearing the field keeps cancelCurrentRequest from disconnecting a
							// finished connection.
							currentRequest = null;
							if (DEBUG) Log.i(TAG, "connection closed");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				if(DEBUG)
					Log.i(TAG, "Finished download thumbnail");

				// Success follows the field, so a thumbnail from an earlier call counts as success
				// even if this download fails.
				if (video.thumbnail != null)
					success = true;

        if (!cancelled)
          mCallback.OnCameraRequestGotVideoThumbnail(success, video);

        video.downloading = false;
			}
		}, 0);

		_pool.execute(task);

	}

	/**
	 * Requests the details of a video
	 * @param address
	 * @param video
	 */
	public void requestVideoDetails(final String address, final Video video) {
		// Marks the details fetch as pending until after the callback.
		video.getting_details = true;
		FutureTask<Integer> task = new FutureTask<Integer>(new Runnable() {
			public void run() {
				cancelled = false;
				InputStream is = null;
				String url;
				boolean success = false;

				if(DEBUG)
					Log.i(TAG, "Starting thumbnail request for " + video.name);

				try {
					url = String.format("http://%s/cgi-bin/api/video/details/%s", address, video.name);
					is = downloadUrl(url);
					if (is != null) {
						if(DEBUG)
							Log.i(TAG, "Downloaded settings xml");
						CameraXMLParser sparser = new CameraXMLParser();
						try {
							// Replaces any earlier details with the parsed result.
							video.details = sparser.parseVideoDetails(is);
							success = true;
						} catch (XmlPullParserException e) {
							if(DEBUG)
								Log.i(TAG, "Failed to parse video names xml " + e.toString());
						}
					}
				} catch (IOException e) {
					if(DEBUG)
						Log.i(TAG, "Failed to download video details");
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							if (DEBUG) Log.i(TAG, "closing connection");
							is.close();
							currentRequest = null;
							if (DEBUG) Log.i(TAG, "Connection closed");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				if(DEBUG)
					Log.i(TAG, "Finished download thumbnail");

				// As with thumbnails, details kept from an earlier call make this report success
				// even when the download fails.
				if (video.details != null)
					success = true;

        if (!cancelled)
          mCallback.OnCameraRequestGotVideoDetails(success, video);
        video.getting_details = false;
			}
		}, 0);

		_pool.execute(task);

	}

	/**
	 * Downloads data from a url. Only returns the inputstream to the response.
	 * @param urlString url to grab data from
	 * @return InputStream response from request
	 * @throws IOException
	 */
	@SuppressWarnings("deprecation")
	private InputStream downloadUrl(String urlString) throws IOException {
	    // Above GINGERBREAD_MR1 an HttpURLConnection without proxy is used and stored in
	    // currentRequest; older systems use Apache HttpClient, which cancelCurrentRequest cannot
	    // reach. Any exception is caught and null is returned, so callers see failure as a null
	    // stream.
	    InputStream stream = null;
		try {
			// Establish connection and start query activity
			if(DEBUG)
				Log.i(TAG, "Opening URL: " + urlString);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				URL url = new URL(urlString);

				if (DEBUG)
					Log.i(TAG, "Opening connection");
				//Open a connection without using a proxy!
				currentRequest = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);

				if (DEBUG)
					Log.i(TAG,"Setting timeouts");
				//set timeouts for connection
				currentRequest.setReadTimeout(2000);

				//set the keep alive property
				System.setProperty("http.keepAlive", "true");

				//set properties of connection
				currentRequest.setDoInput(true);
				// A 2-second read timeout is set; the connect timeout is left at its default.
				currentRequest.setDoOutput(false);

				//get input stream
				if (DEBUG)
					Log.i(TAG, "Get inputstream");
				// getInputStream sends the request; an HTTP error status throws here and ends in
				// the catch, giving null.
				stream = new BufferedInputStream(currentRequest.getInputStream());

			}
			else {

				HttpClient client = new DefaultHttpClient();
				HttpGet conn = new HttpGet(urlString);
				HttpResponse response = client.execute(conn);
				stream = new BufferedInputStream(response.getEntity().getContent());
			}
			if (DEBUG)
				Log.i(TAG, "Done");

		} catch (Exception e) {
			if(DEBUG)
				Log.i(TAG, "Error trying to dowload url");
		}
		// Once we have the content stream,return it for use.
		return stream;
	}

	/**
	 * Will attempt to cancel the current running request.
	 */
	public void cancelCurrentRequest() {
		// Copied once because the pool thread may clear the field between the check and
		// disconnect.
		HttpURLConnection request = currentRequest;
		if (request != null) {
			// Set before disconnecting so the task sees it when its read fails; with no open
			// connection nothing is flagged.
			cancelled = true;
			request.disconnect();
			currentRequest = null;
		}
	}

	/**
	 * Cancels all pending and running requests.
	 */
	public void cancelAllRequests() {
		// shutdownNow interrupts the running task and returns the queued ones unrun, so their
		// callbacks never fire and their downloading or getting_details flags stay true.
		List<Runnable> list = _pool.shutdownNow();
		// A fresh executor keeps the helper usable for later requests.
		_pool = Executors.newFixedThreadPool(1);
		if (DEBUG) Log.i(TAG, "cancelled " + list.size() + " requests");
	}

	/**
 	 * Converts an input stream to a byte array
 	 * @param inputStream inputstream to convert
 	 * @return Byte array representing the inpustream
 	 * @throws IOException
 	 */
	private byte[] inputStreamToByteArray(InputStream inputStream)
			throws IOException {
		// Reads 1024-byte chunks until read returns -1, holding the whole response in memory; the
		// caller closes the stream.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead = 0;
		while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
			baos.write(buffer, 0, bytesRead);
		}
		baos.flush();

		return baos.toByteArray();
	}
}
