/*
 * Stand-in for the dash camera (a device, not rebuilt here): a small HTTP server on 127.0.0.1 with the
 * camera's API, working on the files of the folder it is given (status.properties, videos/, settings/),
 * and announcing itself to the phone's TCP port 5000 the way the camera does.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn {
	public static final String SERIAL = "SN0000000001";
	public static final int ANNOUNCE_PORT = 5000;
	private static final String[] STATUS_KEYS = { "gpsassist", "fix", "sdcap", "sdfree", "temp", "fw", "model", "calibrated", "battery", "recording" };
	private static final Pattern ITEM = Pattern.compile("<item\\b[^>]*>");
	private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	private final File dir;
	private final HttpServer server;
	private final ExecutorService pool;
	private final List<String> requests = new ArrayList<String>();
	private Thread announcer = null;

	public CameraStandIn(File dataDir) throws IOException {
		dir = dataDir;
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "camera-standin");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Sends "address,model,serial,firmware" to 127.0.0.1:5000 every 2 s until stopAnnouncing/close. */
	public synchronized void announce(String model, String firmware) {
		stopAnnouncing();
		final byte[] msg = (address() + "," + model + "," + SERIAL + "," + firmware).getBytes(StandardCharsets.US_ASCII);
		final Thread t = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				try (Socket s = new Socket()) {
					s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), ANNOUNCE_PORT), 1000);
					s.getOutputStream().write(msg);
				} catch (IOException e) {
					// nobody listening yet: try again next time
				}
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "camera-standin-announce");
		t.setDaemon(true);
		t.start();
		announcer = t;
	}

	public synchronized void stopAnnouncing() {
		if (announcer != null) {
			announcer.interrupt();
			announcer = null;
		}
	}

	/** "METHOD /path?query" of every request received so far. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void close() {
		stopAnnouncing();
		server.stop(0);
		pool.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			synchronized (requests) {
				requests.add(method + " " + ex.getRequestURI().getRawPath()
						+ (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : ""));
			}
			byte[] body = readAll(ex.getRequestBody());
			File videos = new File(dir, "videos");
			if (path.equals("/cgi-bin/api/status")) {
				Properties p = load(new File(dir, "status.properties"));
				StringBuilder sb = new StringBuilder("<status");
				for (String k : STATUS_KEYS) {
					if (p.getProperty(k) != null)
						sb.append(' ').append(k).append("=\"").append(esc(p.getProperty(k))).append('"');
				}
				xml(ex, 200, sb.append("/>").toString());
			} else if (path.equals("/cgi-bin/api/remote/record")) {
				toggleRecording();
				send(ex, 200, null, new byte[0]);
			} else if (path.equals("/cgi-bin/api/gps") && method.equals("POST")) {
				storeAssist(body);
				send(ex, 200, null, new byte[0]);
			} else if (path.equals("/cgi-bin/api/video/names")) {
				StringBuilder sb = new StringBuilder("<videos>");
				for (String name : videoNames())
					sb.append("<video name=\"").append(esc(name)).append("\"/>");
				xml(ex, 200, sb.append("</videos>").toString());
			} else if (path.startsWith("/cgi-bin/api/video/thumbnail/")) {
				File jpg = new File(videos, path.substring("/cgi-bin/api/video/thumbnail/".length()) + ".jpg");
				if (jpg.isFile())
					send(ex, 200, "image/jpeg", Files.readAllBytes(jpg.toPath()));
				else
					send(ex, 404, null, new byte[0]);
			} else if (path.startsWith("/cgi-bin/api/video/details/")) {
				String name = path.substring("/cgi-bin/api/video/details/".length());
				if (new File(videos, name + ".mp4").isFile()) {
					Properties p = load(new File(videos, name + ".properties"));
					xml(ex, 200, "<video name=\"" + esc(name) + "\" url=\"" + esc("http://" + address() + "/videos/" + name + ".mp4")
							+ "\" duration=\"" + esc(p.getProperty("duration", "")) + "\" timestamp=\"" + esc(p.getProperty("timestamp", ""))
							+ "\" emergency=\"" + esc(p.getProperty("emergency", "0")) + "\"/>");
				} else {
					send(ex, 404, null, new byte[0]);
				}
			} else if (path.startsWith("/cgi-bin/api/video/delete/")) {
				send(ex, deleteVideo(path.substring("/cgi-bin/api/video/delete/".length())) ? 200 : 404, null, new byte[0]);
			} else if (path.startsWith("/videos/") && new File(dir, path.substring(1)).isFile()) {
				File f = new File(dir, path.substring(1));
				ex.getResponseHeaders().set("Content-Type", "video/mp4");
				ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
				try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
					in.transferTo(out);
				}
			} else if (path.startsWith("/cgi-bin/") && new File(dir, "settings/" + path.substring(9) + ".xml").isFile()) {
				File f = new File(dir, "settings/" + path.substring(9) + ".xml");
				if (method.equals("POST"))
					send(ex, postSettings(f, new String(body, StandardCharsets.UTF_8)), null, new byte[0]);
				else
					send(ex, 200, "text/xml", Files.readAllBytes(f.toPath()));
			} else {
				send(ex, 404, null, new byte[0]);
			}
		} finally {
			ex.close();
		}
	}

	private List<String> videoNames() {
		List<String> names = new ArrayList<String>();
		String[] files = new File(dir, "videos").list();
		if (files != null) {
			for (String f : files) {
				if (f.endsWith(".mp4"))
					names.add(f.substring(0, f.length() - 4));
			}
		}
		names.sort(null);
		return names;
	}

	private synchronized void toggleRecording() throws IOException {
		File f = new File(dir, "status.properties");
		Properties p = load(f);
		p.setProperty("recording", "1".equals(p.getProperty("recording")) ? "0" : "1");
		store(p, f);
	}

	private synchronized void storeAssist(byte[] body) throws IOException {
		File alp = new File(dir, "gps/assist.alp");
		alp.getParentFile().mkdirs();
		Files.write(alp.toPath(), body);
		File f = new File(dir, "status.properties");
		Properties p = load(f);
		p.setProperty("gpsassist", String.valueOf(System.currentTimeMillis() / 1000));
		store(p, f);
	}

	private synchronized boolean deleteVideo(String name) {
		boolean found = false;
		for (String ext : Arrays.asList(".mp4", ".jpg", ".properties")) {
			found |= new File(dir, "videos/" + name + ext).delete();
		}
		return found;
	}

	/** Applies each posted item to the settings file; answers the item's reply attribute (200 by default). */
	private synchronized int postSettings(File f, String post) throws IOException {
		String doc = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		int code = 400;
		Matcher pm = ITEM.matcher(post);
		while (pm.find()) {
			Map<String, String> posted = attributes(pm.group());
			code = 404;
			Matcher m = ITEM.matcher(doc);
			while (m.find()) {
				Map<String, String> item = attributes(m.group());
				if (item.get("name") != null && item.get("name").equals(posted.get("name"))) {
					code = item.containsKey("reply") ? Integer.parseInt(item.get("reply")) : 200;
					if (code >= 200 && code < 300 && posted.containsKey("value"))
						doc = doc.substring(0, m.start()) + withValue(m.group(), posted.get("value")) + doc.substring(m.end());
					break;
				}
			}
		}
		Files.write(f.toPath(), doc.getBytes(StandardCharsets.UTF_8));
		return code;
	}

	private static String withValue(String tag, String value) {
		String attr = "value=\"" + Matcher.quoteReplacement(esc(value)) + "\"";
		Matcher m = Pattern.compile("(?<=\\s)value\\s*=\\s*(?:\"[^\"]*\"|'[^']*')").matcher(tag);
		if (m.find())
			return m.replaceFirst(attr);
		return tag.replaceFirst("^<item\\b", "<item " + attr);
	}

	private static Map<String, String> attributes(String tag) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		Matcher m = ATTR.matcher(tag);
		while (m.find())
			map.put(m.group(1), unesc(m.group(2) != null ? m.group(2) : m.group(3)));
		return map;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		}
		return p;
	}

	private static void store(Properties p, File f) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void xml(HttpExchange ex, int code, String xml) throws IOException {
		send(ex, code, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
