/*
 * IntentService that makes one episode the default ringtone, notification or alarm sound.
 * onHandleIntent reads the item, asset folder and sound type from extras and picks the matching
 * public folder. It writes the file through the media store on Android 10 and later, or directly
 * on older versions. open() supplies the source and copy() streams it and closes both ends; any
 * caught failure ends in the ERROR broadcast.
 */
package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an episode as the ringtone, notification sound or alarm sound: copies its file (an asset,
 * a file on the device or the remote file) into the public folder of that kind, registers it in
 * the media store and sets it through RingtoneManager. Ends with a RINGTONE_SET or an ERROR local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.dev430593.app476307.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra means ringtone, and any type other than notification or alarm also
		// lands in the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The copy is named after the uri's last path segment, e.g. a uri ending in ep12.mp3 gives
		// ep12.mp3.
		String name = Uri.parse(item.uri).getLastPathSegment();
		// Stays ERROR unless a uri is actually set as the default, so every failing path reports
		// ERROR.
		String result = PREFIX + "ERROR";
		try {
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			// Each flag is true only for its own type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store owns the file; it is written through the new entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The row exists before the bytes are written; openOutputStream writes into the
				// file the media store made for that row.
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(open(item, folder), resolver.openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// mkdirs is tried only when the folder is missing, and if it fails the service
				// stops with ERROR before anything is copied.
				if (!dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("Cannot create " + dir);
				}
				File file = new File(dir, name);
				// Copy first, then insert, so the row's DATA path names a finished file.
				copy(open(item, folder), new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// A null uri from insert leaves the default sound unchanged and the result at ERROR.
			if (uri != null) {
				// On Android 6 and later this needs the write-settings permission. Without it the
				// call throws a SecurityException, a RuntimeException caught below.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = PREFIX + "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// Sent after the try has finished, with the result that stood at that point.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	/** The episode's file: an asset in the playlist's folder, a file on the device, or the remote file. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// A null or empty folder means the uri is the asset's own path; folder talks with uri
		// a.mp3 opens talks/a.mp3.
		if (item.isAsset()) {
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		} else if (item.isLocal()) {
			return new FileInputStream(item.uri);
		}
		// A malformed uri throws MalformedURLException, an IOException, so it also ends in ERROR.
		return new URL(item.uri).openStream();
	}

	/**
	 * Try-with-resources closes both streams even when reading or writing fails, so callers hand
	 * over both streams.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream source = in; OutputStream target = out) {
			byte[] buffer = new byte[8192];
			// Reads 8 KiB at a time until read returns -1, writing only the n bytes actually read,
			// since the last chunk is usually short.
			for (int n; (n = source.read(buffer)) != -1; ) {
				target.write(buffer, 0, n);
			}
		}
	}
}
