package com.mivorio.dev430593.app476307;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = PREFIX + "ERROR";
		try {
			File file = copy(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(
					MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = PREFIX + "RINGTONE_SET";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	/** Copies the item's file into the public ringtones, notifications or alarms folder. */
	private File copy(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		String name = Uri.parse(item.uri).getLastPathSegment();
		File file = new File(dir, name);
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		} else if (item.isLocal()) {
			in = new FileInputStream(item.uri);
		} else {
			in = new URL(item.uri).openStream();
		}
		try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = source.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		}
		return file;
	}
}
