/*
 * Finds a camera on the local network and tracks whether it is connected, reporting through local
 * broadcasts. run loops every five seconds. Each pass it keeps a TCP listener thread alive on port
 * 5000 that accepts comma-separated camera announcements, keeps a multicast socket joined to a
 * group and sends the device's own address to it, and, while connected, polls the camera's HTTP
 * status endpoint with a timezone description. The listener thread and the main loop share
 * cameraIP, connected, _retries and the serverOn/listening flags, and both report through
 * checkBroadcastMessage, which debounces disconnects before announcing a change. Clearing running
 * ends the loop, and the listener thread stops after its next accept returns or times out.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.xmlpull.v1.XmlPullParserException;

public class CameraSearcherRunnable implements Runnable {
    private Context _context;

    private static final String TAG = "PingerRunnable";

    /**
     * Action of the debounced broadcast, sent only when the connected state changes or on
     * forceRestart; its extras are connected, status and address.
     */
    public static final String LOCAL_PING_BROADCAST = "localPingBroadcast";
    /**
     * Action of the broadcast sent on every availability report, whether or not the state changed,
     * carrying the raw result.
     */
    public static final String LOCAL_PING_BROADCAST_CONSTANT = "localPingBroadcastConstant";
    /**
     * Action sent at most once per instance when an announcing camera reports firmware older than
     * minVersion; its only extra is the camera address.
     */
    public static final String CAMERA_FIRMWARE_UPDATE_REQUIRED_BROADCAST = "cameraFirmwareUpdateRequired";

    /**
     * Loop flag for run; run sets it true on entry, so a false written before run starts is
     * overwritten.
     */
    public volatile boolean running = false;
    /**
     * Keeps the listener thread accepting; run clears it on exit.
     */
    private volatile boolean listening = false;

    /**
     * Current debounced state; run reads it to decide whether to poll status, and
     * checkBroadcastMessage and forceRestart write it.
     */
    public volatile boolean connected = false;

    /**
     * Counts consecutive reports that disagree with a connected state; once it reaches 2, the
     * third such report flips the state to disconnected.
     */
    private volatile Integer _retries = 0;

    /**
     * True while a listener thread owns listener; the thread clears it on exit so run builds a new
     * one on its next pass.
     */
    private volatile boolean serverOn = false;
    /**
     * True while mcast has joined the group; only the run thread touches it.
     */
    private boolean multiOn = false;
    /**
     * Address from the last accepted announcement, used as the host for status polls.
     */
    private volatile String cameraIP = "";
    private ServerSocket listener = null;
    /**
     * TCP port on which announcements from cameras are accepted.
     */
    private static final int LISTEN_PORT = 5000;
    /**
     * Multicast group and port (MULTI_PORT) to which the device's own address is sent each pass.
     */
    private static final String MULTI_GROUP = "225.0.0.37";
    private static final int MULTI_PORT = 12345;

    /**
     * Each constructor sets only one of model and models; checkForModel accepts a model string
     * that contains either.
     */
    private String model = null;
    private ArrayList<String> models = null;

    /**
     * Every Log call here is guarded by this switch.
     */
    private static boolean DEBUG = true;

    private WifiManager.MulticastLock mLock = null;

    /**
     * Lowest accepted camera firmware version, compared through normalisedVersion; null turns the
     * check off.
     */
    private String minVersion = null;

    /**
     * Keeps the firmware-update broadcast to one per instance even though cameras keep announcing.
     */
    private boolean doneOnce = false;

    /**
     * Accepts cameras whose model string contains model; models stays null.
     */
    public CameraSearcherRunnable(Context context, String model, String minVersion) {
        // Save the Context
        _context = context;
        this.model = model;
        this.minVersion = minVersion;
    }

    /**
     * Accepts cameras whose model string contains any entry of models; model stays null.
     */
    public CameraSearcherRunnable(Context context, ArrayList<String> models, String minVersion) {
        // Save the Context
        _context = context;
        this.models = models;
        this.minVersion = minVersion;
    }

    /**
     * Drops to disconnected at once, skipping the retry debounce, and announces it with an empty
     * address; since connected is now false, the next positive report is broadcast as connected
     * immediately.
     */
    public void forceRestart() {
        // force a restart of the status checks
        _retries = 0;
        connected = false;

        // Creates an Intent for broadcasting
        Intent localIntent = new Intent(LOCAL_PING_BROADCAST);
        // Attaches the ping status to the Intent
        localIntent.putExtra("connected", connected);
        localIntent.putExtra("address", "");

        // Broadcast the Intent
        LocalBroadcastManager.getInstance(_context).sendBroadcast(localIntent);
    }

    /**
     * Uses "." and width 4, the form the firmware check compares.
     */
    public static String normalisedVersion(String version) {
        return normalisedVersion(version, ".", 4);
    }

    /**
     * Makes plain string order follow numeric order part by part, by right-aligning each
     * separator-delimited piece in maxWidth characters. Example: "1.2.10" gives "   1   2  10" and
     * "1.2.9" gives "   1   2   9"; in the third piece '1' sorts after a space, so 1.2.10 compares
     * greater. Pieces longer than maxWidth are not cut, and a version with fewer parts is a prefix
     * of one with more, so "1.2" sorts before "1.2.0".
     */
    public static String normalisedVersion(String version, String sep, int maxWidth) {
        // LITERAL stops "." from acting as a regex wildcard.
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }

    @Override
    public void run() {
        MulticastSocket mcast = null;
        InetAddress sessAddr = null;
        running = true;
        // Each pass restarts the listener if needed, polls status if connected, sets up or uses
        // the multicast socket, then sleeps five seconds.
        while (running) {
            if (!serverOn){
                try {
                    // Reuse is set before bind so the port can be rebound soon after a previous
                    // listener closed; the 7.5 s timeout makes accept return regularly even when
                    // no camera connects.
                    listener = new ServerSocket();
                    listener.setReuseAddress(true);
                    listener.setSoTimeout(7500);
                    listener.bind(new InetSocketAddress(LISTEN_PORT));
                    if (listener != null) {
                        serverOn = true;
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Handles one connection per announcement until listening is
                                // cleared or an IOException other than a timeout occurs.
                                listening = true;
                                Socket sock = null;
                                if (DEBUG) {
                                    Log.i(TAG, "Starting camera listener");
                                }
                                boolean broadcast;
                                while (listening) {
                                    try {
                                        // Reset for every message; cleared only when the firmware
                                        // check fails.
                                        broadcast = true;
                                        sock = listener.accept();
                                        // A peer that connects but never closes makes read time
                                        // out after 7.5 s, which is handled like an unseen camera
                                        // below.
                                        sock.setSoTimeout(7500);
                                        InputStreamReader r = new InputStreamReader(sock.getInputStream(), "US-ASCII");
                                        StringBuffer sbuf = new StringBuffer();
                                        int intch;
                                        // A message ends when the peer closes the connection; NUL
                                        // characters are dropped so a C-style terminator does not
                                        // end up in the last field.
                                        while ((intch = r.read()) != -1) {
                                            char ch = (char) intch;
                                            // skip nulls at the end of the string
                                            if (ch != 0) {
                                                sbuf.append(ch);
                                            }
                                        }
                                        String msg = new String(sbuf);
                                        if (DEBUG) {
                                            Log.i(TAG, "Got message: " + msg);
                                        }
                                        String[] msgs = msg.split(",");
                                        // A single-field message is accepted as an address without
                                        // model or version checks.
                                        if (msgs.length > 1) {
                                            // handle checking the version if we have it passed in
                                            if (msgs.length > 3 && minVersion != null) {
                                                String camVersion = msgs[3];
                                                String v1 = CameraSearcherRunnable.normalisedVersion(minVersion);
                                                String v2 = CameraSearcherRunnable.normalisedVersion(camVersion);
                                                // Negative means the camera's version sorts below
                                                // minVersion, e.g. camera "1.2.9" against minimum
                                                // "1.2.10".
                                                int cmp = v2.compareTo(v1);
                                                if (cmp < 0) {
                                                    if (DEBUG) {
                                                        Log.i(TAG, "Firmware update required we have: " + minVersion + ", camera has: " + camVersion);
                                                    }
                                                    // Such a camera is never reported as available, even
                                                    // though it reached the listener.
                                                    broadcast = false;

                                                    if (!doneOnce) {
                                                        Intent localIntent = new Intent(CAMERA_FIRMWARE_UPDATE_REQUIRED_BROADCAST);
                                                        localIntent.putExtra("address", msgs[0]);
                                                        LocalBroadcastManager.getInstance(_context).sendBroadcast(localIntent);
                                                        doneOnce = true;
                                                    }
                                                }
                                            }

                                            // A rejected camera leaves cameraIP and the connected
                                            // state untouched, and no unavailable report is sent
                                            // for it.
                                            if (broadcast && checkForModel(msgs[1])) {
                                                // for now we only have one camera
                                                cameraIP = msgs[0];
                                                checkBroadcastMessage(true, cameraIP, null);
                                            } else {
                                                if (DEBUG) {
                                                    Log.i(TAG, "Old firmware or can't handle model: "+ msgs[1]);
                                                }
                                            }
                                        } else {
                                            cameraIP = msgs[0];
                                            checkBroadcastMessage(true, cameraIP, null);
                                        }
                                        sock.close();
                                    } catch (InterruptedIOException ie) {
                                        // SocketTimeoutException is an InterruptedIOException, so
                                        // an accept with no camera within 7.5 s, or a stalled
                                        // read, counts as one unavailable report, which
                                        // checkBroadcastMessage debounces.
                                        if (DEBUG) {
                                            Log.i(TAG, "Socket timeout");
                                        }
                                        // camera not seen on any interface
                                        checkBroadcastMessage(false, "", null);
                                    } catch (IOException e) {
                                        if (DEBUG) {
                                            Log.i(TAG, "Failed accepting socket");
                                        }
                                        e.printStackTrace();
                                        // Any other I/O failure, including accept failing on a
                                        // closed listener, ends the thread.
                                        break;
                                    }
                                }
                                if (sock != null && !sock.isClosed()) {
                                    try {
                                        sock.close();
                                    } catch (IOException e) {
                                        if (DEBUG) {
                                            Log.i(TAG, "Exception closing socket");
                                        }
                                        e.printStackTrace();
                                    }
                                }
                                try {
                                    if (listener != null && !listener.isClosed()) {
                                        listener.close();
                                    }
                                } catch (IOException e) {
                                    if (DEBUG) {
                                        Log.i(TAG, "Exception closing listening socket");
                                    }
                                }
                                // Clearing serverOn last lets run build a fresh listener on its
                                // next pass.
                                listening = false;
                                serverOn = false;
                                if (DEBUG) {
                                    Log.i(TAG, "Camera listener stopped");
                                }
                            }
                        })).start();
                    } else {
                        if (DEBUG) {
                            Log.i(TAG, "failed to create new listener");
                        }
                    }
                } catch (IOException e) {
                    if (DEBUG) {
                        Log.i(TAG, "Failed to start listener");
                    }
                    e.printStackTrace();
                    // If setup or bind fails, the socket is discarded and serverOn stays false, so
                    // the next pass tries again.
                    try {
                        if (listener != null) {
                            listener.close();
                        }
                    } catch (IOException ex) {
                    }
                    listener = null;
                    serverOn = false;
                }
            }
            // Polling relies on cameraIP, which the listener sets before reporting the camera
            // available.
            if (connected) {
                // Joda's offset and transition methods take milliseconds, while the utc query
                // value below stays unscaled.
                Long unixTime = Helpers.GetUnixTime() * 1000;
                DateTimeZone dtz = DateTimeZone.getDefault();
                int offset = dtz.getOffset(unixTime);
                // A fixed zone has no transitions, so only its standard offset is sent.
                boolean isFixed = dtz.isFixed();
                String tz_str = "";
                if (!isFixed) {
                    Long nextTransition;
                    DateTime start;
                    DateTime end;
                    int offset_st;
                    int offset_dt;
                    // In standard time, the next transition starts daylight time and the one after
                    // ends it. Example: standard +1 h and daylight +2 h give offset_st 3600000 and
                    // offset_dt 7200000.
                    if (dtz.isStandardOffset(unixTime)) {
                        offset_st = offset;
                        nextTransition = dtz.nextTransition(unixTime);
                        start = new DateTime(nextTransition);
                        offset_dt = dtz.getOffset(nextTransition);
                        nextTransition = dtz.nextTransition(nextTransition);
                        end = new DateTime(nextTransition);
                    } else {
                        // In daylight time, the next transition ends it and the one after starts
                        // the following daylight period, so here start falls after end.
                        nextTransition = dtz.nextTransition(unixTime);
                        end = new DateTime(nextTransition);
                        offset_st = dtz.getOffset(nextTransition);

                        nextTransition = dtz.nextTransition(nextTransition);
                        start = new DateTime(nextTransition);
                        offset_dt = offset;
                    }
                    // format the timezone string
                    int num_secs = offset_st / 1000;
                    // The sign is inverted because this TZ form counts zones east of UTC as
                    // negative. Example: +3600000 ms gives num_secs 3600, sign '-' and
                    // "-01:00:00". A negative offset is made positive first so the divisions and
                    // remainders below stay non-negative.
                    char sign = '-';
                    if (offset_st < 0)
                    {
                        num_secs = -num_secs;
                        sign = '+';
                    }
                    // Example: 19800 s becomes 330 min and 0 s, then 5 h and 30 min.
                    int num_mins = num_secs / 60;
                    num_secs = num_secs % 60;
                    int num_hrs = num_mins / 60;
                    num_mins = num_mins % 60;

                    tz_str = String.format("TZ=XXST%c%02d:%02d:%02d", sign, num_hrs, num_mins, num_secs);

                    num_secs = offset_dt / 1000;
                    sign = '-';
                    if (offset_dt < 0)
                    {
                        num_secs = -num_secs;
                        sign = '+';
                    }
                    num_mins = num_secs / 60;
                    num_secs = num_secs % 60;
                    num_hrs = num_mins / 60;
                    num_mins = num_mins % 60;

                    // Result so far for the example above: "TZ=XXST-01:00:00XXDT-02:00:00,"
                    // followed by the two transition rules.
                    tz_str += String.format("XXDT%c%02d:%02d:%02d,", sign, num_hrs, num_mins, num_secs);

                    // print in day of year HH:MM:SS
                    DateTimeFormatter fmt = DateTimeFormat.forPattern("D/HH:mm:ss");
                    // Rules are printed as day of year and time of day in the JVM default zone,
                    // which new DateTime(long) uses.
                    tz_str += fmt.print(start);

                    tz_str += ",";
                    tz_str += fmt.print(end);
                } else {
                    // format the timezone string
                    int num_secs = offset / 1000;
                    char sign = '-';
                    if (offset < 0)
                    {
                        num_secs = -num_secs;
                        sign = '+';
                    }
                    int num_mins = num_secs / 60;
                    num_secs = num_secs % 60;
                    int num_hrs = num_mins / 60;
                    num_mins = num_mins % 60;

                    tz_str = String.format("TZ=XXST%c%02d:%02d:%02d", sign, num_hrs, num_mins, num_secs);
                }

                // Only the language code is sent, e.g. "en".
                String locale = Locale.getDefault().getLanguage();
                String statusurl = String.format("http://%s/cgi-bin/api/status?%s&utc=%d&locale=%s", cameraIP, tz_str, Helpers.GetUnixTime(), locale);
                // A new client is built for every poll and shut down in finally, so no connections
                // carry over between passes.
                HttpClient client = new DefaultHttpClient();
                HttpGet conn = new HttpGet(statusurl);
                try {
                    HttpResponse response = client.execute(conn);
                    CameraRequestHelper.CameraStatus status = CameraXMLParser.parseCameraStatus(new BufferedInputStream(response.getEntity().getContent()));
                    // A successful poll counts as an available report and carries the parsed
                    // status in both broadcasts.
                    checkBroadcastMessage(true, cameraIP, status);
                } catch (ClientProtocolException e) {
                    // Poll failures are only logged and are not counted as unavailable reports, so
                    // only listener timeouts can drive a disconnect.
                    if (DEBUG) {
                        Log.i(TAG, "CameraStatus client protocol error");
                    }
                } catch (IOException e) {
                    if (DEBUG) {
                        Log.i(TAG, "CameraStatus io error");
                    }
                } catch (IllegalStateException e) {
                    if (DEBUG) {
                        Log.i(TAG, "CameraStatus illegal state");
                    }
                } catch (XmlPullParserException e) {
                    if (DEBUG) {
                        Log.i(TAG, "CameraStatus XML Error");
                    }
                } catch (IllegalArgumentException e) {
                    if (DEBUG) {
                        Log.i(TAG, "Illegal argument");
                    }
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }

            // Setup happens on one pass and sending starts on the next, so the first datagram goes
            // out one sleep after the join.
            if (!multiOn) {
                try {
                    sessAddr = InetAddress.getByName(MULTI_GROUP);
                    // Created unbound so that address reuse can be set before bind.
                    mcast = new MulticastSocket(null);
                    mcast.setReuseAddress(true);
                    // Bound to the device's own address from Helpers.getIPAddress(true) on the
                    // group port.
                    InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(Helpers.getIPAddress(true)), MULTI_PORT);
                    if (DEBUG) {
                        Log.i(TAG, "socket addr: " + addr.toString());
                    }
                    mcast.bind(addr);
                    NetworkInterface fInterface = Helpers.getFirstNetworkInterface();
                    // Without an interface to join on, the socket is closed and setup is retried
                    // on the next pass.
                    if (fInterface != null) {
                        if (DEBUG) {
                            Log.i(TAG, "Attaching to network interface: " + fInterface.getDisplayName());
                        }
                        mcast.joinGroup(new InetSocketAddress(sessAddr, MULTI_PORT), fInterface);
                        multiOn = true;
                    } else {
                        mcast.close();
                        mcast = null;
                    }
                } catch (UnknownHostException e) {
                    if (DEBUG) {
                        Log.i(TAG, "Host exceptions");
                    }
                    if (mcast != null) {
                        mcast.close();
                        mcast = null;
                    }
                } catch (IOException e) {
                    if (DEBUG) {
                        Log.i(TAG, "Multicast socket creation failed");
                    }
                    e.printStackTrace();
                    if (mcast != null) {
                        mcast.close();
                        mcast = null;
                    }
                }
            } else {
                // The payload is the device's own address as text; sessAddr was set during the
                // earlier setup pass.
                String data_str = Helpers.getIPAddress(true);
                byte[] _data = data_str.getBytes();
                byte[] data = new byte[_data.length+1];
                System.arraycopy(_data, 0, data, 0, _data.length);
                // Trailing zero as a C-style terminator, the same kind the listener strips from
                // incoming messages.
                data[_data.length] = 0;

                DatagramPacket dp = new DatagramPacket(data, data.length, sessAddr, MULTI_PORT);
                try {
                    mcast.send(dp);
                    if (DEBUG) {
                        Log.i(TAG, "Sent multicast address " + data_str);
                    }
                } catch (IOException e) {
                    if (DEBUG) {
                        Log.i(TAG, "Failed to send multicast datagram");
                    }
                    e.printStackTrace();
                    // A send failure tears the socket down; clearing multiOn makes the next pass
                    // join again.
                    try {
                        mcast.leaveGroup(sessAddr);
                    } catch (IOException ex) {
                        if (DEBUG) {
                            Log.i(TAG, "Failed to leave multicast group");
                        }
                    }
                    multiOn = false;
                    mcast.close();
                    mcast = null;
                }
            }

            try {
                // The five-second pause sets the rate of status polls and multicast sends; an
                // interrupt only cuts one pause short and does not stop the loop.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                if (DEBUG) {
                    Log.i(TAG, "Thread sleep interrupted");
                }
            }
        }
        // Lets the listener thread exit once its current accept returns, which can take up to 7.5
        // s; that thread, not this one, closes the listener socket.
        listening = false;
        if (mcast != null) {
            try {
                mcast.leaveGroup(sessAddr);
            } catch (IOException ex) {
                if (DEBUG) {
                    Log.i(TAG, "Failed to leave multicast group");
                }
            }
            mcast.close();
        }
    }

    /**
     * Reports one availability result. The state-change broadcast is debounced against connected
     * through _retries, while the constant broadcast always goes out with the raw values.
     */
    private void checkBroadcastMessage(boolean available, String addr, CameraRequestHelper.CameraStatus status) {
        if (DEBUG) {
            Log.i(TAG, "Cam is " + (available ? "reachable" : "not reachable"));
        }

        // Going from disconnected to connected is announced at once; going from connected to
        // disconnected takes three mismatching reports in a row. Trace: while connected with
        // _retries 0, two timeouts raise it to 1 and then 2, and the third finds 2, resets it to 0
        // and broadcasts disconnected. An available report while connected resets the count.
        if (available != connected) {
            // if we are connected and have been for 3 consecutive group pings, or we are not connected
            if ((connected && _retries == 2) || !connected) {
                // reset retries
                _retries = 0;

                if (DEBUG) {
                    Log.i(TAG, "Broadcasting " + (available ? "connected" : "disconnected") + " message");
                }

                // set connected if it changed.
                connected = available;

                // Creates an Intent for broadcasting
                Intent localIntent = new Intent(LOCAL_PING_BROADCAST);
                // Attaches the ping status to the Intent
                localIntent.putExtra("connected", connected);
                localIntent.putExtra("status", status);
                localIntent.putExtra("address", addr);

                // Broadcast the Intent
                LocalBroadcastManager.getInstance(_context).sendBroadcast(localIntent);
            } else {
                // increment the retries
                _retries++;
            }
        } else if (available) {
            // reset retries
            _retries = 0;
        }

        // Creates an Intent for broadcasting
        Intent localIntent = new Intent(LOCAL_PING_BROADCAST_CONSTANT);
        // Attaches the ping status to the Intent
        localIntent.putExtra("connected", available);
        // Status is null for listener reports and holds the parsed status for HTTP polls.
        localIntent.putExtra("status", status);
        localIntent.putExtra("address", addr);

        // Broadcast the Intent
        LocalBroadcastManager.getInstance(_context).sendBroadcast(localIntent);
    }

    /**
     * Uses substring matching, so an entry matches any model string that contains it; when neither
     * model nor models is set, every multi-field announcement is rejected.
     */
    private Boolean checkForModel(String compstr) {
        if (models != null) {
            for (int i = 0; i < models.size(); i++) {
                if (compstr.contains(models.get(i))) {
                    return true;
                }
            }
        }

        if (this.model != null) {
            if (compstr.contains(this.model)) {
                return true;
            }
        }

        return false;
    }
}
