/*
 * Stand-in for the GPS-assist data server (alp.u-blox.com, an outside service, not rebuilt here): serves
 * GET /current_14d.alp with the bytes of the file it is given, on 127.0.0.1. Runs map the host name to
 * 127.0.0.1 with -Djdk.net.hosts.file, so the app's own URL reaches it on port 80.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AssistServerStandIn {
	private final File alp;
	private final HttpServer server;
	private final List<String> requests = new ArrayList<String>();

	public AssistServerStandIn(File alpFile, int port) throws IOException {
		alp = alpFile;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** "METHOD /path?query" of every request received so far. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			synchronized (requests) {
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
						+ (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : ""));
			}
			CameraStandIn.readAll(ex.getRequestBody());
			if (ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().equals("/current_14d.alp") && alp.isFile())
				CameraStandIn.send(ex, 200, "application/octet-stream", Files.readAllBytes(alp.toPath()));
			else
				CameraStandIn.send(ex, 404, null, new byte[0]);
		} finally {
			ex.close();
		}
	}
}
