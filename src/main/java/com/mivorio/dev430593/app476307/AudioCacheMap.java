/*
 * Keeps per-key download state (status, progress, keep flag, file name) in an access-ordered
 * LinkedHashMap, so iteration runs from least to most recently used and trim evicts from the
 * front. All state sits behind the map's own monitor; only setStatus calls out, to statusListener,
 * after releasing it. Entries are created on first write through obtain, while reads of an absent
 * key return CacheItem.empty() and create nothing. save and load write and read the tab-separated
 * form, and the loader, saver and updater services move maps between disk and AudioCacheService.
 */
package com.mivorio.dev430593.app476307;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: entries by key (the episode's URI), least recently used first. Past
 * maxSize the oldest entry not marked keep is dropped and its file deleted. Saved as a text file,
 * one entry a line: key, status, progress, keep, file name, separated by tabs.
 */
public class AudioCacheMap {

	public interface RemovalListener {
		void onRemoved(String key, String path, boolean success);
	}

	/** Placeholder for "no map". */
	public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

	/**
	 * setStatus calls it only when a status actually changes, outside the map's lock and on the
	 * caller's thread.
	 */
	public CacheSource.StatusListener statusListener;
	public RemovalListener removalListener;

	private final int maxSize;
	/**
	 * The third argument, true, makes the map access-ordered: get and put move an entry to the
	 * end, so even a read through getItem counts as use when trim picks what to evict.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, RemovalListener removalListener) {
		this.maxSize = maxSize;
		this.removalListener = removalListener;
	}

	/** Copies the other map's entries into this one; the other's entries win. */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			// putAll goes in the other map's order, so the other's most recent entries also end up
			// most recent here, and trim then evicts from the combined order.
			items.putAll(other.items);
		}
		trim();
	}

	public synchronized boolean hasItem(String key) {
		return key != null && items.containsKey(key);
	}

	/** True when the entry has a kept file. */
	public synchronized boolean isAvailable(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.keep && item.fileName.length() > 0;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = obtain(key);
			// changed is decided under the lock, but the listener runs after the lock is released,
			// so a listener can call back into this map freely.
			changed = item.status != status;
			item.status = status;
		}
		if (changed && statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized int getProgress(String key) {
		return getItem(key).progress;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public void updateProgress(String key, int progress, CacheItem.CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized void setKeep(String key, boolean keep) {
		obtain(key).keep = keep;
	}

	/**
	 * The path of the key's file in the cache directory, or "" when the entry has none. A name
	 * that is no key is taken as a file name in the cache directory.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		String name = item != null ? item.fileName : key;
		// Example: an unknown key x.mp3 gives the cache directory plus x.mp3, while a known key
		// whose fileName is empty gives "".
		if (name == null || name.length() <= 0) return "";
		return new File(getCacheDirectory(), name).getPath();
	}

	/** Records the file of the key; the entry keeps the name within the cache directory. */
	public synchronized void setFilePath(String key, String path) {
		// Only the last path segment is stored, and getFilePath later rebuilds the path inside the
		// cache directory.
		obtain(key).fileName = path != null ? new File(path).getName() : "";
	}

	/** A path in the cache directory for the key, named after its hash and the URI's extension. */
	public String createFilePath(String key) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		// getFileExtensionFromUrl gives an empty string when the key has no extension, and the
		// name is then the bare hex hashCode.
		String name = Integer.toHexString(key.hashCode()) + (extension.length() > 0 ? "." + extension : "");
		return new File(getCacheDirectory(), name).getPath();
	}

	public synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	/** The app's cache directory on external storage. */
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev430593.app476307/cache/audio").getPath();
	}

	synchronized void save(OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.progress + "\t"
					+ item.keep + "\t" + item.fileName + "\n");
		}
		// Flushed but not closed, so the caller keeps and closes its own stream.
		writer.flush();
	}

	synchronized void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			// A limit of -1 keeps trailing empty fields, so a line whose file name is empty still
			// splits into five fields.
			String[] fields = line.split("\t", -1);
			if (fields.length < 5) continue;
			CacheItem item = obtain(fields[0]);
			try {
				item.status = CacheItem.CacheStatus.valueOf(fields[1]);
				item.progress = Integer.parseInt(fields[2]);
			} catch (IllegalArgumentException e) {
				// A bad status name or progress number ends the whole load with IOException, and
				// the entries read before that line stay in the map.
				throw new IOException("Bad cache entry: " + line, e);
			}
			item.keep = Boolean.parseBoolean(fields[3]);
			item.fileName = fields[4];
		}
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			// Trimming right after the put keeps unkept entries to maxSize. The new entry is last
			// in order, so it is never the one dropped.
			trim();
		}
		return item;
	}

	/** Drops the oldest entries not kept, with their files, until the map fits maxSize. */
	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		while (items.size() > maxSize && iterator.hasNext()) {
			Map.Entry<String, CacheItem> entry = iterator.next();
			CacheItem item = entry.getValue();
			// Kept entries stay, and so does the newest, which its caller is about to fill.
			if (item.keep || !iterator.hasNext()) continue;
			String path = item.fileName.length() > 0 ? new File(getCacheDirectory(), item.fileName).getPath() : "";
			iterator.remove();
			File file = new File(path);
			// The file is deleted only when a listener is set, and the listener receives the
			// result of delete.
			if (path.length() > 0 && file.exists() && removalListener != null) {
				removalListener.onRemoved(entry.getKey(), path, file.delete());
			}
		}
	}
}
