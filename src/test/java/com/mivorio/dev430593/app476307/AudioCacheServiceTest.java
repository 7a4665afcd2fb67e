/*
 * Tests AudioCacheService by sending it action intents and recording the local broadcasts it
 * sends, while the helpers play Android's part for the services it starts. setUp registers one
 * recorder for all cache and downloader broadcasts, then starts and binds the service and points
 * it at one cache file. tearDown unregisters the recorder and destroys every controller in
 * running. runStartedServices takes the intents the service started, feeds them to one controller
 * per service class and idles worker and main loopers until a condition holds. Two tests serve a
 * download from their own socket in two halves, so a cancel arrives while the file is half
 * written.
 */
package com.mivorio.dev430593.app476307;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService driven as the screens drive it: its intents in, its local broadcasts out. The
 * services it starts (FileDownloader, loader, saver) are run here as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Extras are this prefix plus FROM_URI or ERROR_MESSAGE.
	 */
	private static final String EXTRA = "com.mivorio.dev430593.app476307.extra.";
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * PodcastHost serves this from stubs/host/cache-test.mp3, whose bytes the download test
	 * compares against the cached copy.
	 */
	private static final String EPISODE = "http://localhost:" + PodcastHost.PORT + "/cache-test.mp3";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Every matching broadcast in arrival order; lastBroadcast searches it from the end.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * One controller per service class, so repeated starts reach the same instance and tearDown
	 * destroys each one.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private ServiceController<AudioCacheService> controller;
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@BeforeClass
	public static void startHost() throws IOException {
		// Started once for the class; tests reach it on its fixed port.
		PodcastHost.start(new File("stubs/host"));
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast." + action);
		}
		filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
		filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
		// The service starts after the recorder is registered, so broadcasts sent during the start
		// are heard too.
		startCacheService();
	}

	@After
	public void tearDown() {
		// The broadcast manager outlives a test; what was registered with it goes.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
		// stopServices also clears running, so a second call destroys nothing.
		stopServices();
	}

	@Test
	public void downloadCompletesIntoTheCache() throws IOException {
		String path = download(EPISODE);

		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service().getStatus(EPISODE));
		assertTrue(service().isAvailable(EPISODE));
		// The cached file must equal the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/host/cache-test.mp3").toPath()),
				Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void cancelLeavesNoFile() throws Exception {
		CountDownLatch halfSent = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 picks a free loopback port, and a backlog of 1 covers the single connection
		// serveInHalves accepts.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String uri = "http://localhost:" + server.getLocalPort() + "/slow.mp3";
			serveInHalves(server, halfSent, release);
			sendToService("DOWNLOAD", uri);
			// The DOWNLOAD command leaves a start for FileDownloader. It is run by hand here
			// rather than through runStartedServices, so the test controls when the downloader is
			// destroyed.
			Intent downloadIntent = shadowOf(context).getNextStartedService();
			ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, downloadIntent).create().startCommand(0, 1);
			// Waits until the first 100 bytes are sent, so the download is in progress when the
			// cancel comes.
			assertTrue(halfSent.await(5, TimeUnit.SECONDS));
			File part = new File(service().getFilePath(uri));
			// The partial file must exist before the cancel, so its absence afterwards shows the
			// cancel removed it.
			waitFor(part::exists);

			service().cancelDownload(uri);
			// cancelDownload leaves a further start for the downloader, delivered here as start id
			// 2.
			downloader.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
			// Destroying the downloader ends its worker and the running job.
			downloader.destroy();
			// Only now does the server send the rest, so a worker blocked on the read can return;
			// the join then gives that thread up to 5 seconds to end.
			release.countDown();
			Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
			worker.getThread().join(5000);
			// Delivers pending local broadcasts to the recorder before the assertions.
			shadowOf(Looper.getMainLooper()).idle();

			assertFalse(part.exists());
			assertEquals(CacheItem.CacheStatus.CANCELLED, service().getStatus(uri));
			assertEquals(uri, lastBroadcast("FileDownloader.broadcast.CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
		}
	}

	@Test
	public void cancelLeavesTheQueuedDownloads() throws Exception {
		CountDownLatch halfSent = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String uri = "http://localhost:" + server.getLocalPort() + "/slow.mp3";
			serveInHalves(server, halfSent, release);
			sendToService("DOWNLOAD", uri);
			// The second download queues behind the stalled one in the same FileDownloader
			// instance.
			sendToService("DOWNLOAD", EPISODE);
			ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
			// Kept in running so tearDown destroys it if the test doesn't.
			running.put(FileDownloader.class, downloader);
			downloader.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 1);
			downloader.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 2);
			assertTrue(halfSent.await(5, TimeUnit.SECONDS));
			waitFor(new File(service().getFilePath(uri))::exists);

			service().cancelDownload(uri);
			downloader.withIntent(shadowOf(context).getNextStartedService()).startCommand(0, 3);
			// Android destroys a service that stopped itself.
			if (shadowOf(downloader.get()).isStoppedBySelf()) {
				downloader.destroy();
			}
			release.countDown();
			// After the release the queued episode from PodcastHost can finish, and its DOWNLOADED
			// broadcast marks the end.
			waitFor(() -> lastBroadcast("AudioCache.broadcast.DOWNLOADED") != null);
			Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
			// Runs whatever is left on the worker looper, then the main looper delivers the
			// broadcasts.
			shadowOf(worker).idle();
			shadowOf(Looper.getMainLooper()).idle();

			// The cancel affects only its own URI; the queued episode still completes.
			assertEquals(CacheItem.CacheStatus.CANCELLED, service().getStatus(uri));
			assertEquals(CacheItem.CacheStatus.DOWNLOADED, service().getStatus(EPISODE));
			assertTrue(new File(service().getFilePath(EPISODE)).exists());
		}
	}

	/** Serves one 200-byte download: half at once, the rest once release opens. */
	private static void serveInHalves(ServerSocket server, CountDownLatch halfSent, CountDownLatch release) {
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				OutputStream out = socket.getOutputStream();
				// Content-Length of 200 makes the client wait for the second 100 bytes instead of
				// ending after the first.
				out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 200\r\n\r\n".getBytes());
				out.write(new byte[100]);
				out.flush();
				halfSent.countDown();
				release.await();
				out.write(new byte[100]);
			} catch (Exception ignored) {
			}
		}).start();
	}

	@Test
	public void requestForACachedEpisodeLeavesNoDownloadNotification() {
		download(EPISODE);

		// A second DOWNLOAD for a URI that is already cached.
		sendToService("DOWNLOAD", EPISODE);

		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void deleteRemovesTheFileAndTheEntry() {
		String path = download(EPISODE);

		sendToService("DELETE", EPISODE);
		// DELETE completes asynchronously and is announced by a broadcast.
		waitFor(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);

		assertFalse(new File(path).exists());
		assertFalse(service().isAvailable(EPISODE));
		assertEquals(EPISODE, lastBroadcast("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void missingEpisodeReportsTheDownloaderError() {
		String uri = "http://localhost:" + PodcastHost.PORT + "/missing.mp3";
		sendToService("DOWNLOAD", uri);
		// Runs the started downloader until the cache marks the URI as ERROR.
		runStartedServices(() -> service().getStatus(uri) == CacheItem.CacheStatus.ERROR);

		String message = lastBroadcast("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
		assertNotNull(message);
		// The cache passes the downloader's error message on unchanged.
		assertEquals(message, lastBroadcast("AudioCache.broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertFalse(new File(service().getFilePath(uri)).exists());
	}

	@Test
	public void cacheFileSurvivesARestart() {
		String path = download(EPISODE);
		// Waits for SAVED so the cache file is written before the services are destroyed.
		runStartedServices(() -> lastBroadcast("AudioCache.broadcast.SAVED") != null);
		stopServices();

		// A new process: no map in memory, only the saved file.
		AudioCacheService.registerCache(CACHE_FILE, null);
		broadcasts.clear();
		startCacheService();

		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service().getStatus(EPISODE));
		assertTrue(service().isAvailable(EPISODE));
		// The restarted service reports the same file path as before the restart.
		assertEquals(path, service().getFilePath(EPISODE));
	}

	/** Starts and binds the service and selects the shared cache file, as the screens do. */
	private void startCacheService() {
		AudioCacheService.registerCache(CACHE_FILE, null);
		// Started with start id 0 and then bound, as the screens do.
		controller = Robolectric.buildService(AudioCacheService.class,
				new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START")).create().startCommand(0, 0).bind();
		running.put(AudioCacheService.class, controller);
		service().setCurrentFile(CACHE_FILE);
		// Runs whatever the start queued, until no started intent is waiting.
		runStartedServices(() -> shadowOf(context).peekNextStartedService() == null);
	}

	private void stopServices() {
		for (ServiceController<? extends Service> service : running.values()) {
			service.destroy();
		}
		running.clear();
	}

	private AudioCacheService service() {
		return controller.get();
	}

	private String download(String uri) {
		sendToService("DOWNLOAD", uri);
		runStartedServices(() -> lastBroadcast("AudioCache.broadcast.DOWNLOADED") != null);
		String path = service().getFilePath(uri);
		assertTrue(new File(path).exists());
		return path;
	}

	private void sendToService(String action, String uri) {
		controller.withIntent(new Intent("com.mivorio.dev430593.app476307.AudioCache.action." + action)
				.putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
	}

	/** Runs the services started so far (each IntentService to the end of its queue) until done. */
	private void runStartedServices(BooleanSupplier done) {
		waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(context).getNextStartedService()) != null) {
				// The class is loaded through the test's own class loader, so it equals the keys
				// already in running.
				Class<? extends Service> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<? extends Service> service = running.get(type);
				if (service == null) {
					service = Robolectric.buildService(type).create();
					running.put(type, service);
				}
				service.withIntent(intent).startCommand(0, 1);
				// An IntentService handles intents on its worker looper; idling that looper runs
				// its whole queue before the next intent is taken.
				if (service.get() instanceof IntentService) {
					Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
					shadowOf(worker).idle();
				}
			}
			// Local broadcasts reach the recorder only when the main looper runs.
			shadowOf(Looper.getMainLooper()).idle();
			return done.getAsBoolean();
		});
	}

	private void waitFor(BooleanSupplier condition) {
		// Idles the main looper every 10 ms and fails the test after 10 seconds without the
		// condition.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private Intent lastBroadcast(String action) {
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			// Actions are given without the package prefix, e.g. "AudioCache.broadcast.SAVED";
			// null means none was received.
			if (("com.mivorio.dev430593.app476307." + action).equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		return null;
	}
}
