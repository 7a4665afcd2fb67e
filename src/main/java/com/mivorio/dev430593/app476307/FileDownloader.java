/*
 * Downloads one file per queued intent on the IntentService worker thread, reporting each stage
 * through LocalBroadcastManager. onHandleIntent reads the source, destination and options from the
 * extras, calls downloadFile, and then broadcasts either CANCELLED or DOWNLOADED. downloadFile
 * sends DOWNLOADING, opens the connection through HttpUtils and streams into the file, while
 * DownloadProgressListener sends PROGRESS intents and an IOException becomes an ERROR broadcast.
 * Cancel requests are handled in onStartCommand on the main thread before they are queued, so they
 * can flag the running download through the shared volatile fields and the current listener. Each
 * broadcast copies the extras of the intent that started it, so receivers can match it to their
 * request.
 */
package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads files.
 */
public class FileDownloader extends IntentService {

    /**
     * Progress listener that sends intents to localBroadcastManager.
     */
    final class DownloadProgressListener implements HttpUtils.DownloadListener {

        /**
         * Indicates that download should be cancelled as soon as possible.
         */
        boolean cancelled;

        /**
         * Starts at 0 until setTotalBytes is called; it is reported in every PROGRESS broadcast
         * and sizes the chunks.
         */
        private long totalBytes;
        private String sourceUri;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originIntent) {
            this.sourceUri = fromUri;
            this.originalIntent = originIntent;
        }

        @Override
        public final int getChunkSize() {
            // Uses 5% of the total size, but never less than 2 MiB: for 100 MiB the chunk is 5
            // MiB, for 10 MiB it is 512 KiB, so 2 MiB is used, and an unknown total of 0 also
            // gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // No PROGRESS broadcast is sent once cancelled; either way the cancel flag is handed
            // back to the caller as the return value.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    // Copied before the keys below, so the keys put afterwards replace any
                    // same-named keys from the starting intent.
                    progressIntent.putExtras(originalIntent.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", sourceUri);
                progressIntent.putExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", downloadedBytes);
                progressIntent.putExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Created in onCreate; every broadcast of this service goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so onStartCommand and onDestroy can flag the transfer that is
     * currently running.
     */
    DownloadProgressListener progressListener;

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand reads
     * and writes them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Downloads the given URI to the given path. Returns null if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean allowOverwrite, Intent originIntent) {
        // Stays null on every path that does not return early, so missing arguments or a caught
        // IOException give null and no DOWNLOADED broadcast.
        File downloaded = null;
        if (fromUri != null && toPath != null) {
            File fileDest = new File(toPath);
            // A directory destination gets a file name guessed from the URI alone, with no content
            // disposition or MIME type.
            if (fileDest.isDirectory()) {
                String derivedName = URLUtil.guessFileName(fromUri, null, null);
                if (derivedName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                fileDest = new File(fileDest, derivedName);
            }
            // An existing file is returned without any network access, and onHandleIntent then
            // reports it as DOWNLOADED.
            if (!allowOverwrite && fileDest.exists()) {
                // overwriting disabled and file already exists at destination: done.
                return fileDest;
            }
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full Wi-Fi lock keeps the radio active during the transfer; with reference
            // counting off, the single release in the finally block frees it.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        // A device that refuses the lock only logs the error, and the download
                        // goes on without it.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                final String dstPath = fileDest.getAbsolutePath();
                // send downloading broadcast.
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originIntent != null) {
                    downloadingIntent.putExtras(originIntent.getExtras());
                }
                downloadingIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.mivorio.dev430593.app476307.extra.TO_PATH", dstPath);
                broadcastManager.sendBroadcast(downloadingIntent);
                // The starting intent is copied before the listener keeps it.
                progressListener = new DownloadProgressListener(fromUri, new Intent(originIntent));
                DownloadProgressListener listener = progressListener;
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A matching content type becomes a FileNotFoundException, an IOException, so
                    // it reaches the catch below and is reported as an ERROR broadcast with that
                    // message.
                    if (unacceptableContentTypes != null && HttpUtils.hasContentType(connection, unacceptableContentTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.download(connection, fileDest, listener);
                }
                return fileDest;
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), originIntent);
            } finally {
                // Released only if held, since acquiring may have failed or the lock may be
                // missing.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return downloaded;
    }

    private void sendCancelledBroadcast(String fromUri, Intent originIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originIntent != null) {
            downloadedIntent.putExtras(originIntent.getExtras());
        }
        downloadedIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originIntent != null) {
            downloadedIntent.putExtras(originIntent.getExtras());
        }
        downloadedIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, because all the broadcast helpers use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting the listener's flag too makes the next onProgress call tell the running download
        // to stop.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand; when they reach the queue they
        // are skipped.
        if ("com.mivorio.dev430593.app476307.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Resets the flag and records the current URI and timestamp, which onStartCommand compares
        // against later cancel requests; a missing timestamp reads as 0.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev430593.app476307.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is allowed unless the extra says otherwise.
        boolean allowOverwrite = intent.getBooleanExtra("com.mivorio.dev430593.app476307.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableContentTypes, allowOverwrite, intent);
            // Checked before the result, so a cancelled run never reports DOWNLOADED, even when a
            // file was returned.
            if (cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else if (downloaded != null) {
                final String src = fromUri;
                final String dstPath = downloaded.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", src);
                downloadedIntent.putExtra("com.mivorio.dev430593.app476307.extra.TO_PATH", dstPath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a download
        // that is already running instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev430593.app476307.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TIMESTAMP", 0);
                // A timestamp of 0 on either side matches anything; otherwise the cancel must not
                // be older than the current download, so with a current value of 1000 a cancel
                // stamped 900 is ignored and one stamped 1000 applies.
                boolean isLatest = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                // A cancel with no URI stops whatever is running; otherwise the URI must be
                // non-empty, equal the current one and pass the timestamp check.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && isLatest)) { // cancel this download?
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the URI of the running download, together with the cancel intent's
                    // extras.
                    sendCancelledBroadcast(fromUri, intent);
                }
            }
        }
        // Queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
