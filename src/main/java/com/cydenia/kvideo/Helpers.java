/*
 * Static helpers used by the camera classes. getIPAddress picks an address from
 * getFirstNetworkInterface, which prefers the interface named by a system property. getFileForName
 * fixes where a video and its thumbnail live, and createFile and deleteFileForName work on those
 * paths. deleteNetworkFileForName asks the camera to delete a video through HttpGetAsyncTask and
 * reports the outcome to a listener on the UI thread.
 */
package com.cydenia.kvideo;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Static helpers shared by the camera classes: time, the device's network interface and
 * address, and the files of the videos kept on the device.
 */
public class Helpers {
	private static final String TAG = "Helpers";
	// names the interface to use instead of the first one that is up (e.g. "lo")
	public static final String INTERFACE_PROPERTY = "kvideo.interface";

	public interface OnDeleteFinishedListener {
		public void OnDeleteFinished(boolean success);
	}

	/** Seconds since 1970 */
	public static long GetUnixTime() {
		// Integer division truncates, so the milliseconds are dropped.
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * The first address of the first network interface
	 * @param useIPv4 true for an IPv4 address, false for an IPv6 one
	 * @return the address, or "" when there is none
	 */
	public static String getIPAddress(boolean useIPv4) {
		NetworkInterface intf = getFirstNetworkInterface();
		if (intf == null)
			return "";
		// Returns the first address of the wanted family in the interface's enumeration order.
		// Other addresses are ignored.
		for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
			if (useIPv4 && addr instanceof Inet4Address)
				return addr.getHostAddress();
			if (!useIPv4 && addr instanceof Inet6Address) {
				String s = addr.getHostAddress();
				// For IPv6, the "%" zone suffix and everything after it are removed.
				int delim = s.indexOf('%'); // drop the zone suffix
				return delim < 0 ? s : s.substring(0, delim);
			}
		}
		return "";
	}

	/**
	 * The interface named by the kvideo.interface property when set, else the first
	 * interface that is up and not loopback
	 * @return the interface, or null when there is none
	 */
	public static NetworkInterface getFirstNetworkInterface() {
		try {
			String name = System.getProperty(INTERFACE_PROPERTY);
			// A named interface is returned even when it is down or loopback. getByName returns
			// null when no interface has that name.
			if (name != null && name.length() > 0)
				return NetworkInterface.getByName(name);
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null)
				return null;
			for (NetworkInterface intf : Collections.list(interfaces)) {
				// Down and loopback interfaces are skipped. If nothing qualifies, the method falls
				// through to null.
				if (intf.isUp() && !intf.isLoopback())
					return intf;
			}
		} catch (SocketException e) {
			Log.i(TAG, "Failed to list network interfaces");
		}
		return null;
	}

	/**
	 * @return the file name+ext in the movies folder of the camera's videos
	 */
	public static File getFileForName(String name, String ext) {
		// The video ("name.mp4") and its thumbnail ("name.jpeg") share this folder under the
		// public Movies directory.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), CameraRequestHelper.CAMERA_PATH);
		return new File(dir, name + ext);
	}

	/**
	 * Creates the file and its folders
	 * @return true when the file was created
	 */
	public static boolean createFile(File file) {
		File dir = file.getParentFile();
		// The result of mkdirs is not checked; a folder that could not be made shows up as
		// createNewFile failing. createNewFile also returns false when the file already exists.
		if (dir != null && !dir.exists())
			dir.mkdirs();
		try {
			return file.createNewFile();
		} catch (IOException e) {
			Log.i(TAG, "Failed to create " + file.getAbsolutePath());
			return false;
		}
	}

	/**
	 * Deletes the local video and its thumbnail
	 * @return true when the video is gone
	 */
	public static boolean deleteFileForName(String name) {
		File video = getFileForName(name, ".mp4");
		File thumb = getFileForName(name, ".jpeg");
		video.delete();
		thumb.delete();
		// Success depends only on the video; a thumbnail that could not be deleted does not change
		// the result.
		return !video.exists();
	}

	/**
	 * Asks the camera to delete a video, off the UI thread. The listener is called with true
	 * when the camera answered 200.
	 */
	public static void deleteNetworkFileForName(final String address, final String name, final OnDeleteFinishedListener listener) {
		new HttpGetAsyncTask() {
			@Override
			protected void onPostExecute(Long result) {
				// onPostExecute runs on the UI thread, so the listener is called there. A result
				// of 0 means the camera answered 200.
				if (result != 0)
					Log.i(TAG, "Failed to delete " + name);
				listener.OnDeleteFinished(result == 0);
			}
		}.execute(String.format("http://%s/cgi-bin/api/video/delete/%s", address, name));
	}
}
