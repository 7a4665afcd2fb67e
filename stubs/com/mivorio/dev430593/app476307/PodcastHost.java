package com.mivorio.dev430593.app476307;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast host and the live stream's server, which can't be had here: a small
 * HTTP server on this machine, at http://localhost:8738/. It serves the files under stubs/host
 * (feeds and episode files); like a stream server, it also serves the live stream at
 * /stream/live, looping stubs/host/stream/live.mp3 in real time, and its status page at /7.html,
 * whose body is the classic line "current,status,peak,max,unique,bitrate,songtitle": it counts
 * the stream's listeners itself, and has a fixed maximum and bitrate and the song title it is
 * given. It is started by the start command and by the tests, never by the app.
 */
public class PodcastHost {

	public static final int PORT = 8738;
	public static final String STREAM_PATH = "/stream/live";
	public static final int MAX_LISTENERS = 32;
	/** In kbit/s, that of stream/live.mp3. */
	public static final int BITRATE = 32;

	private static HttpServer server;
	private static volatile String songTitle = "";
	/** Stream connections by listener address. */
	private static final Map<String, Integer> listeners = new HashMap<>();
	private static int currentListeners;
	private static int peakListeners;

	/**
	 * Starts the server once a process; later calls do nothing, also from another class loader
	 * (Robolectric loads this class once per sandbox).
	 */
	public static synchronized void start(File root) throws IOException {
		if (System.getProperty("podcast.host.started") != null) {
			return;
		}
		File stream = new File(root, STREAM_PATH.substring(1) + ".mp3");
		System.setProperty("podcast.host.started", "true");
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		} catch (BindException e) {
			return; // another run on this machine serves the same files
		}
		server.createContext("/", exchange -> serveFile(exchange, root));
		server.createContext(STREAM_PATH, exchange -> {
			if (exchange.getRequestURI().getPath().equals(STREAM_PATH)) {
				serveStream(exchange, stream);
			} else {
				serveFile(exchange, root);
			}
		});
		server.createContext("/7.html", exchange -> serveStatus(exchange, stream));
		// A listener holds its thread as long as it listens.
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "PodcastHost");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	/** Sets the title of the song now playing on the stream. */
	public static void setSongTitle(String title) {
		songTitle = title;
	}

	private static void serveFile(HttpExchange exchange, File root) throws IOException {
		File file = new File(root, exchange.getRequestURI().getPath());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		String name = file.getName();
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
				: name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private static void serveStatus(HttpExchange exchange, File stream) throws IOException {
		String line;
		synchronized (listeners) {
			// The second field is 1 whenever the looped file exists. A stream server reports there
			// whether a source is feeding the stream.
			line = currentListeners + "," + (stream.isFile() ? 1 : 0) + "," + peakListeners + ","
					+ MAX_LISTENERS + "," + listeners.size() + "," + BITRATE + "," + songTitle;
		}
		byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
				+ "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(page);
		}
	}

	private static void serveStream(HttpExchange exchange, File stream) throws IOException {
		if (!stream.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] audio = Files.readAllBytes(stream.toPath());
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.sendResponseHeaders(200, 0);
		count(address, 1);
		try (OutputStream out = exchange.getResponseBody()) {
			// The file again and again, at its bitrate, until the listener hangs up.
			while (true) {
				out.write(audio);
				out.flush();
				Thread.sleep(audio.length * 8L / BITRATE);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left
		} finally {
			count(address, -1);
		}
	}

	private static void count(String address, int change) {
		synchronized (listeners) {
			int connections = listeners.getOrDefault(address, 0) + change;
			if (connections > 0) {
				listeners.put(address, connections);
			} else {
				listeners.remove(address);
			}
			currentListeners += change;
			peakListeners = Math.max(peakListeners, currentListeners);
		}
	}
}
