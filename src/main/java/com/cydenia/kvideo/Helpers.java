package com.cydenia.kvideo;
// SKELETON: replaced by the real class
import java.io.File;
import java.net.NetworkInterface;
public class Helpers {
	public interface OnDeleteFinishedListener { public void OnDeleteFinished(boolean success); }
	public static long GetUnixTime() { throw new UnsupportedOperationException(); }
	public static String getIPAddress(boolean useIPv4) { throw new UnsupportedOperationException(); }
	public static NetworkInterface getFirstNetworkInterface() { throw new UnsupportedOperationException(); }
	public static File getFileForName(String name, String ext) { throw new UnsupportedOperationException(); }
	public static boolean createFile(File file) { throw new UnsupportedOperationException(); }
	public static boolean deleteFileForName(String name) { throw new UnsupportedOperationException(); }
	public static void deleteNetworkFileForName(String address, String name, OnDeleteFinishedListener listener) { throw new UnsupportedOperationException(); }
}
