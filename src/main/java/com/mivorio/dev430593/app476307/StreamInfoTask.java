/*
 * AsyncTask that fetches /7.html from the server of the given stream URL and parses its
 * comma-separated line into a StreamInfo. Any failure returns StreamInfo.empty() and records an
 * error code. onPostExecute reports to the screens' Listener, which only sees the result, or to a
 * DownloadListener, which gets onError first and then onStreamInfo. The url and errorCode fields
 * carry a failure from the background thread to onPostExecute.
 */
package com.mivorio.dev430593.app476307;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of the stream server that serves a stream URL. The status page is the classic
 * plain one at /7.html of that server, whose body holds one line:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 * A failed lookup gives StreamInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

	/** The page is not a status page. */
	static final int ERROR_BAD_PAGE = -1;
	/** The server could not be reached, or the URL is not one. */
	static final int ERROR_CONNECTION = -2;
	/** The server answered with an error status, as a server without a status page does. */
	static final int ERROR_HTTP = -3;

	/** The stream task's own listener: told a failure's URL and code before the (empty) result. */
	public interface DownloadListener {
		void onStreamInfo(StreamInfo info);

		void onError(String url, int code);
	}

	private final DownloadListener downloadListener;
	private String url;
	/**
	 * 0 means success; a failure sets it to one of the negative codes.
	 */
	private int errorCode;

	public StreamInfoTask(Listener listener) {
		super(listener);
		downloadListener = null;
	}

	public StreamInfoTask(DownloadListener downloadListener) {
		// The cast picks the Listener constructor, since a bare null would match both super
		// constructors.
		super((Listener) null);
		this.downloadListener = downloadListener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			// Resolving the absolute path keeps scheme, host and port and replaces the path, e.g.
			// a stream at port 8000 with path /stream becomes the same server's /7.html.
			HttpURLConnection connection =
					(HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// Stream servers give the status page only to browsers, and the stream to others.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// 15 seconds each for connecting and for reading; a timeout is an IOException and ends
			// in ERROR_CONNECTION.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_HTTP;
					return StreamInfo.empty();
				}
				page = read(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return StreamInfo.empty();
		}
		// The line is the body's text: <html>...<body>1,1,3,32,1,128,Song</body></html>
		String lower = page.toLowerCase(Locale.US);
		// Searched in a lower-cased copy so <BODY> matches too; the indexes are then used on the
		// original page.
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// Without an ordered <body> pair the whole page is parsed. The limit of 7 keeps commas in
		// the title: 3,1,5,32,2,128,A, B gives the title "A, B".
		String[] values = (start >= 0 && end > start ? page.substring(start + 6, end) : page)
				.trim().split(",", 7);
		try {
			return new StreamInfo(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
					Integer.parseInt(values[2]), Integer.parseInt(values[3]),
					Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
		} catch (RuntimeException e) {
			// Too few fields and a non-numeric count both end here.
			errorCode = ERROR_BAD_PAGE;
			return StreamInfo.empty();
		}
	}

	/**
	 * Reads the whole body and decodes it as UTF-8; the stream is closed even if reading fails.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		// Built with a Listener: only the result goes on and errorCode is dropped.
		if (downloadListener == null) {
			listener.onTrackInfo(info);
			return;
		}
		// onError comes first so a DownloadListener can note the url before it handles the empty
		// result.
		if (errorCode != 0) {
			downloadListener.onError(url, errorCode);
		}
		downloadListener.onStreamInfo(info);
	}
}
