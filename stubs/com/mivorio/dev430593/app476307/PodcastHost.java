package com.mivorio.dev430593.app476307;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the podcast host, which can't be had here: a small HTTP server on this machine that
 * serves the files under stubs/host (feeds and episode files) at http://localhost:8738/.
 * It is started by the start command and by the tests, never by the app.
 */
public class PodcastHost {

	public static final int PORT = 8738;

	private static HttpServer server;

	/**
	 * Starts the server once a process; later calls do nothing, also from another class loader
	 * (Robolectric loads this class once per sandbox).
	 */
	public static synchronized void start(File root) throws IOException {
		if (System.getProperty("podcast.host.started") != null) {
			return;
		}
		System.setProperty("podcast.host.started", "true");
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		} catch (BindException e) {
			return; // another run on this machine serves the same files
		}
		server.createContext("/", exchange -> serveFile(exchange, root));
		server.start();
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
}
