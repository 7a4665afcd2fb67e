/*
 * Runs the track info tasks directly and checks what they hand their listeners. StreamInfoTask
 * reads a stream server's status page, and a server without one gives an error call and then the
 * empty info. AssetInfoTask and RemoteInfoTask read an MP3's tags, compared with what mp3agic
 * reads from the same file. A remote file the retriever rejects gives a single null. The run
 * helper executes a task, waits for its result and drains the main looper so the listener calls
 * have happened before the assertions.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	/**
	 * This is a relative path, so the tests must run from the directory that holds stubs.
	 */
	private static final File MP3 = new File("stubs/host/stream/live.mp3");
	private static final String STREAM_URL = "http://localhost:" + PodcastHost.PORT + PodcastHost.STREAM_PATH;

	@Test
	public void streamInfoIsTheStreamServersStatus() throws Exception {
		PodcastHost.start(new File("stubs/host"));
		PodcastHost.setSongTitle("Artist, Song - Live");
		// Two connections from one address give the counts asserted below: current 2, unique 1 and
		// peak 2.
		HttpURLConnection first = listen();
		HttpURLConnection second = listen();
		List<StreamInfo> results = new ArrayList<>();
		try {
			// The cast gives the method reference its target type among the listener types the
			// constructor accepts.
			run(new StreamInfoTask((TrackInfoTask.Listener) results::add), STREAM_URL);
		} finally {
			// Disconnecting in finally ends both stream connections even when the task or its wait
			// fails.
			first.disconnect();
			second.disconnect();
		}
		StreamInfo info = results.get(0);
		// Status 1 here because the server finds the looped stream file.
		assertEquals(1, info.status);
		assertEquals(2, info.currentListeners);
		assertEquals(1, info.uniqueListeners);
		assertEquals(2, info.peakListeners);
		assertEquals(PodcastHost.MAX_LISTENERS, info.maxListeners);
		assertEquals(PodcastHost.BITRATE, info.bitrate);
		assertEquals("Artist, Song - Live", info.getSongTitle());
	}

	@Test
	public void serverWithoutStatusPageIsReportedThenGivesEmptyInfo() throws Exception {
		// Port 0 lets the system pick a free port, read back with getAddress below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// A length of -1 sends a 404 with no body, for every path including the status page.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/live";
		List<Object> calls = new ArrayList<>();
		try {
			run(new StreamInfoTask(new StreamInfoTask.DownloadListener() {
				@Override
				public void onStreamInfo(StreamInfo info) {
					calls.add(info);
				}

				@Override
				public void onError(String failedUrl, int code) {
					calls.add(failedUrl + " " + code);
				}
			}), url);
		} finally {
			server.stop(0);
		}
		assertEquals(2, calls.size());
		// The error arrives first with the URL and code -3, then the info. assertSame requires the
		// very instance that StreamInfo.empty() returns.
		assertEquals(url + " -3", calls.get(0));
		assertSame(StreamInfo.empty(), calls.get(1));
	}

	@Test
	public void assetInfoGivesTheFilesTags() throws Exception {
		// An asset lies inside the package file: here, the MP3 after other bytes.
		File apk = File.createTempFile("package", ".apk");
		apk.deleteOnExit();
		byte[] audio = Files.readAllBytes(MP3.toPath());
		try (FileOutputStream out = new FileOutputStream(apk)) {
			// A thousand zero bytes go before the audio, so only a reader honouring the
			// descriptor's 1000-byte offset finds the MP3.
			out.write(new byte[1000]);
			out.write(audio);
		}
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY), 1000, audio.length);
		// The tags are registered for the data source built from this descriptor, offset and
		// length, so the task gets them only when it passes the same three.
		AppHost.giveTags(DataSource.toDataSource(asset.getFileDescriptor(), 1000, audio.length), MP3);
		List<TrackInfo> results = new ArrayList<>();
		run(new AssetInfoTask((TrackInfoListener) results::add), asset);
		assertTags(results.get(0));
	}

	@Test
	public void remoteInfoGivesTheFilesTags() throws Exception {
		String url = "http://localhost:" + PodcastHost.PORT + "/stream/live.mp3";
		AppHost.giveTags(DataSource.toDataSource(url), MP3);
		List<TrackInfo> results = new ArrayList<>();
		run(new RemoteInfoTask((TrackInfoListener) results::add), url);
		assertTags(results.get(0));
	}

	@Test
	public void unreadableRemoteFileGivesNoTags() throws Exception {
		String url = "http://localhost:" + PodcastHost.PORT + "/missing.mp3";
		// What MediaMetadataRetriever does for a URL it can't read
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
				new IllegalArgumentException("setDataSource failed"));
		List<TrackInfo> results = new ArrayList<>();
		run(new RemoteInfoTask((TrackInfoListener) results::add), url);
		assertEquals(1, results.size());
		// The listener is still called exactly once, and with null rather than an empty TrackInfo.
		assertNull(results.get(0));
	}

	private static void assertTags(TrackInfo info) throws Exception {
		ID3v2 tag = new Mp3File(MP3.getPath()).getId3v2Tag();
		// Requiring a non-null artist stops two nulls from passing the equality checks below.
		assertNotNull(tag.getArtist());
		assertEquals(tag.getArtist(), info.artist);
		assertEquals(tag.getAlbum(), info.album);
		assertEquals(tag.getYear(), info.year);
	}

	/** Opens the stream and reads from it, so that the server has counted the listener. */
	private static HttpURLConnection listen() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(STREAM_URL).openConnection();
		InputStream in = connection.getInputStream();
		// The server counts a listener before sending any bytes, so a successful read means the
		// count already includes this connection.
		assertTrue(in.read() >= 0);
		return connection;
	}

	@SafeVarargs
	private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		// get waits at most 20 seconds and throws TimeoutException past that. Idling then runs the
		// work the task posted to the main looper, where the listener is called.
		task.execute(params).get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
