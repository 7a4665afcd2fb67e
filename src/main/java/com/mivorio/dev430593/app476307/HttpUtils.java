/*
 * Static helpers for the downloader. openConnection builds a configured GET connection,
 * hasContentType checks the type of its response, and download streams the body into a file while
 * reporting progress to a listener that can cancel. download closes the streams and disconnects
 * when it ends, so it must be the last use of the connection.
 */
package com.mivorio.dev430593.app476307;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for the downloader.
 */
public class HttpUtils {

	/**
	 * Progress of a download. onProgress is called after each chunk and at the end; returning true
	 * cancels the download.
	 */
	public interface DownloadListener {
		int getChunkSize();

		boolean onProgress(long bytes);

		void setTotalBytes(long totalBytes);
	}

	/**
	 * Opens a GET connection. accept and userAgent are sent when not null; timeouts are in ms.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		return connection;
	}

	/**
	 * True when the response's content type (parameters left out) is one of the given types.
	 */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) return false;
		// Example: "audio/mpeg; charset=x" is cut to "audio/mpeg" and trimmed before the
		// case-insensitive comparison.
		int semicolon = contentType.indexOf(';');
		if (semicolon >= 0) {
			contentType = contentType.substring(0, semicolon);
		}
		contentType = contentType.trim();
		for (String type : contentTypes) {
			if (type.equalsIgnoreCase(contentType)) return true;
		}
		return false;
	}

	/**
	 * Writes the response body to the file. A failed or cancelled download deletes the part
	 * written.
	 */
	public static void download(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try {
			// An error status (404...) throws here, before the file is touched.
			in = connection.getInputStream();
			// An unknown length (-1) is reported as 0 total bytes.
			listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long bytes = 0;
			// Reads arrive in buffer-sized pieces, so a report fires once at least one chunk has
			// come in since the last report, not at exact multiples. With a chunk of 100000 and
			// full 8192-byte reads, the first report comes at 106496.
			long nextReport = listener.getChunkSize();
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				bytes += count;
				if (bytes >= nextReport) {
					// Cancelling returns with complete still false, so the finally block deletes
					// the partial file.
					if (listener.onProgress(bytes)) return;
					nextReport = bytes + listener.getChunkSize();
				}
			}
			// The final report also receives the total. If the listener returns true here, the
			// download counts as incomplete and its file is deleted.
			complete = !listener.onProgress(bytes);
		} finally {
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
			connection.disconnect();
			// out is null when the request failed before the file was opened, so a file this call
			// never opened is left alone.
			if (out != null && !complete) {
				file.delete();
			}
		}
	}
}
