/*
 * Keeps an ordered list of audio items with a current index, and moves through it with next() and
 * previous() under the repeat and shuffle modes. A shuffled order is drawn only when it is first
 * needed. Two nested helpers produce playlists: PlaylistExpander builds one from resource or
 * string arrays, replacing feed entries with episodes read over the network, and PlaylistLoader
 * saves one as JSON in the app's files and reads it back. The item list is private, so its
 * contents come only from those helpers. Each helper keeps a loader state that stays frozen once
 * another thread sets it to CANCELLED.
 */
package com.mivorio.dev430593.app476307;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A podcast's list of episodes with its current index and its repeat and shuffle modes. The id,
 * e.g. "Podcast12446/podcast_playlist_34", names the list; its first part is the podcast's folder
 * of assets and the fragment that its screens' class names contain.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistSource {
		MANUAL
	}

	/** Why the list moves on: a skip by the user, or the end of the current track. */
	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	/** Track type of an entry that is an RSS feed, expanded into the feed's episodes. */
	static final String FEED = "feed";

	public String id;
	public String name;
	public String title;
	/** Assets folder: file "ep1.mp3" in folder "Podcast12446" is the asset "Podcast12446/ep1.mp3". */
	public String folder;
	/** The episode screen the list was built for, matched exactly or by classNameFragment. */
	public String activityClassName;
	public String classNameFragment;
	/** Settings and metadata of the list that the playlist manager keeps when it expands it. */
	public String type;
	public String style;
	public String variant;
	public String options;
	public String imageUrl;
	public String description;
	public String author;
	public String link;
	public String album;
	public String artist;
	public String copyright;
	public String genre;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * Every assignment passes a validity check or comes from an order lookup, so this is either -1
	 * or a valid index into items.
	 */
	private int currentIndex = -1;
	/** Play order while shuffling: the indexes in random order, made anew after each round. */
	private List<Integer> shuffleOrder;

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
		// Example: id "Podcast12446/podcast_playlist_34" gives folder "Podcast12446". An id with
		// no slash, or one that starts with a slash, gives no folder, and the whole id becomes the
		// class name fragment.
		int slash = id != null ? id.indexOf('/') : -1;
		folder = slash > 0 ? id.substring(0, slash) : null;
		classNameFragment = folder != null ? folder : id;
	}

	/**
	 * True when one of the entries is a feed, so the list comes from the playlist manager's
	 * EXPAND instead of being built from the arrays at once.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(trackFilesResId);
		// The loop stops at the end of the shorter array, and a feed entry with an empty file does
		// not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (FEED.equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Called before playlists are compared. Playlists need no preparation, so it does nothing. */
	public static void ensureInitialized() {
	}

	/** Returns null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** -1 when no track is selected. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Returns false and keeps the current index when the index is invalid. */
	public boolean setCurrentIndex(int index) {
		if (!isValidIndex(index)) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	/** The index of this very item, else of the first item that is the same; -1 if none. */
	public int indexOf(AudioItem item) {
		// items.indexOf compares with equals. Only when that finds nothing does the loop fall back
		// to isSameAs, and it keeps the first hit because the loop ends once index is set.
		int index = items.indexOf(item);
		for (int i = 0; index == -1 && i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				index = i;
			}
		}
		return index;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Entries with a null uri never match, and a null argument matches nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check means isCurrentIndex(-1) is false even when no track is selected.
		return index != -1 && index == currentIndex;
	}

	/** Returns null for an invalid index. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Moves to the track that plays next, in list order or in the shuffled order. A track that
	 * ended plays again under ONE_TRACK. Past the last track ALL_TRACKS starts over; otherwise the
	 * index stays and the result is false.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Only the end of a track repeats it; a manual skip under ONE_TRACK still moves on.
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no selection orderPosition gives -1, so the first track in play order comes next.
		int position = orderPosition() + 1;
		// Example, sequential with 3 items at index 2: position 3 is past the end, so OFF, and
		// ONE_TRACK after a manual skip, return false, while ALL_TRACKS goes to index 0.
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// Each new round gets a fresh order with no track forced to the front.
				shuffleOrder = newShuffleOrder(-1);
			}
		}
		currentIndex = orderIndex(position);
		return true;
	}

	/** Moves to the track before; before the first, ALL_TRACKS goes to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = orderPosition() - 1;
		if (position < 0) {
			// Without ALL_TRACKS the first track stays selected, so previous() on the first track
			// changes nothing. With no selection (-1), the index lands on the first track, or on
			// the last under ALL_TRACKS.
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = orderIndex(position);
	}

	/** Position of the current track in the play order, -1 if there is none. */
	private int orderPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE || currentIndex == -1) {
			return currentIndex;
		}
		// An order that is missing, or that was made for a different item count, is rebuilt with
		// the current track in front, so its position becomes 0.
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			shuffleOrder = newShuffleOrder(currentIndex);
		}
		// indexOf always finds the current index, because the order holds every index exactly
		// once.
		return shuffleOrder.indexOf(currentIndex);
	}

	private int orderIndex(int position) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return position;
		}
		// This repeats the rebuild for calls that reach orderIndex first. For example, next() with
		// no selection returns early from orderPosition and builds the order here with no track
		// forced first.
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			shuffleOrder = newShuffleOrder(currentIndex);
		}
		return shuffleOrder.get(position);
	}

	/** A random order of all indexes; a valid first index is put first. */
	private List<Integer> newShuffleOrder(int first) {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(first)) {
			// The removal goes by Integer value, not by position, so the index itself is taken out
			// before it is put in front.
			order.remove(Integer.valueOf(first));
			order.add(0, first);
		}
		return order;
	}

	/** Same playlist: the same id, whatever the content. False for null. */
	public boolean isSamePlaylist(Playlist playlist) {
		// A null id never matches, not even another null id.
		return playlist != null && id != null && id.equals(playlist.id);
	}

	/**
	 * Equal content: the same id, current index and items. True for the same instance, so handing
	 * over an equal list changes nothing that plays.
	 */
	public boolean isEqualTo(Object object) {
		if (object == this) {
			return true;
		}
		if (!(object instanceof Playlist)) {
			return false;
		}
		Playlist playlist = (Playlist) object;
		// The cheap checks come first; items are compared pair by pair, in order, only when the
		// counts agree.
		if (!isSamePlaylist(playlist) || currentIndex != playlist.currentIndex || size() != playlist.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads and writes a playlist file, JSON in the app's files directory, with the time it was
	 * written. load fills timestamp and read returns the playlist; a loader made with a playlist
	 * saves it. Setting state to CANCELLED from another thread cancels it.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * volatile, so a CANCELLED written by another thread is seen here. setState never
		 * overwrites that value.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when the file does not exist, IOException when it is unreadable. */
		public void load(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			// try-with-resources closes the input on every path, before either catch block runs.
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				Playlist result = fromJson(json);
				// The timestamp and playlist are stored only after the whole file has parsed, so a
				// failed load leaves the previous values in place.
				timestamp = json.getLong("timestamp");
				playlist = result;
				setState(LoaderState.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoaderState.FAILED);
				// IllegalArgumentException comes from valueOf on an unknown repeat, shuffle or
				// item type name. Both kinds of failure reach the caller as a single IOException.
				throw new IOException("Invalid playlist file " + filename, e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** The loaded playlist, null before a load. */
		public Playlist read(Context context) {
			return playlist;
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// The timestamp is taken before the write, so it is updated even when the write
				// then fails.
				timestamp = System.currentTimeMillis();
				// Precondition: a playlist is set, either by the constructor or by an earlier
				// load.
				out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Cannot write playlist " + filename, e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** A cancelled loader stays cancelled. */
		private synchronized void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("title", playlist.title);
			json.put("activityClassName", playlist.activityClassName);
			json.put("type", playlist.type);
			json.put("style", playlist.style);
			json.put("variant", playlist.variant);
			json.put("options", playlist.options);
			json.put("imageUrl", playlist.imageUrl);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("link", playlist.link);
			json.put("album", playlist.album);
			json.put("artist", playlist.artist);
			json.put("copyright", playlist.copyright);
			json.put("genre", playlist.genre);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			// The raw index is saved, -1 included. fromJson restores it through setCurrentIndex,
			// which drops an index that does not fit the saved items.
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("album", item.album);
				entry.put("artist", item.artist);
				entry.put("date", item.date);
				entry.put("duration", item.duration);
				entry.put("author", item.author);
				entry.put("type", item.type.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// Folder and class name fragment are not stored; the constructor derives them again
			// from the id.
			Playlist playlist = new Playlist(string(json, "id"), string(json, "name"));
			playlist.title = string(json, "title");
			playlist.activityClassName = string(json, "activityClassName");
			playlist.type = string(json, "type");
			playlist.style = string(json, "style");
			playlist.variant = string(json, "variant");
			playlist.options = string(json, "options");
			playlist.imageUrl = string(json, "imageUrl");
			playlist.description = string(json, "description");
			playlist.author = string(json, "author");
			playlist.link = string(json, "link");
			playlist.album = string(json, "album");
			playlist.artist = string(json, "artist");
			playlist.copyright = string(json, "copyright");
			playlist.genre = string(json, "genre");
			// valueOf needs exactly the constant names that toJson wrote with name().
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject entry = items.getJSONObject(i);
				AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
						string(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
				item.album = string(entry, "album");
				item.artist = string(entry, "artist");
				item.date = string(entry, "date");
				// Unlike the string fields, duration and the type names are required; a missing
				// one throws JSONException and the load fails.
				item.duration = entry.getInt("duration");
				item.author = string(entry, "author");
				playlist.items.add(item);
			}
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		}

		/** JSON leaves out null values, so a missing key reads as null. */
		private static String string(JSONObject json, String key) throws JSONException {
			return json.has(key) ? json.getString(key) : null;
		}
	}

	/**
	 * Makes a playlist from a podcast's four arrays (files, titles, descriptions, track types).
	 * Each entry is one item of its type (asset, local, remote, stream), except an entry of type
	 * "feed": its file is the URL of an RSS feed, and build reads the feed and puts its episodes
	 * in place of the entry. The screen builds with a context and resource ids; the playlist
	 * manager expands with the list's id and name and the arrays.
	 */
	public static class PlaylistExpander {

		/** The id of the list the screen builds. */
		public String name;
		/** The class name of the podcast's episode screen. */
		public String itemClassName;
		public String title;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The current index the built list starts with; -1 (none) or an invalid index selects none. */
		public int currentIndex = -1;
		public String type;
		public String style;
		public String variant;
		public String options;
		public String imageUrl;
		public String description;
		public String author;
		public String link;
		public String album;
		public String artist;
		public String copyright;
		public String genre;

		private String id;
		private String[] files = {};
		private String[] titles = {};
		private String[] descriptions = {};
		private String[] types = {};
		/**
		 * Uses the same states as PlaylistLoader. cancel() writes CANCELLED directly, and build()
		 * checks it before each entry.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// The arrays are kept as given and read in parallel by index, so types must be at
			// least as long as files, and so must titles and descriptions for entries that are not
			// feeds.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
			return this;
		}

		/** Returns null when a feed can't be read. Reads feeds from the network: not on the main thread. */
		public Playlist build() {
			setState(PlaylistLoader.LoaderState.RUNNING);
			// A builder made from a context has no id, so its name serves as the id; the
			// two-argument constructor supplies both.
			Playlist playlist = new Playlist(id != null ? id : name, name);
			playlist.activityClassName = itemClassName;
			playlist.title = title;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.type = type;
			playlist.style = style;
			playlist.variant = variant;
			playlist.options = options;
			playlist.imageUrl = imageUrl;
			playlist.description = description;
			playlist.author = author;
			playlist.link = link;
			playlist.album = album;
			playlist.artist = artist;
			playlist.copyright = copyright;
			playlist.genre = genre;
			try {
				// A cancel stops the loop between entries. The partial list is still returned and
				// the state stays CANCELLED.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					if (FEED.equals(types[i])) {
						playlist.items.addAll(readFeed(files[i]));
					} else {
						// Upper-casing maps the remaining types onto the item type names, so
						// "remote" becomes REMOTE. An unknown name throws IllegalArgumentException
						// out of build.
						playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
								AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US))));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				// Any feed that fails to read or parse fails the whole build, and the entries
				// already read are discarded.
				e.printStackTrace();
				setState(PlaylistLoader.LoaderState.FAILED);
				return null;
			}
			// The index is applied after all items exist, so it can point into feed episodes. An
			// out-of-range index leaves no track selected.
			playlist.setCurrentIndex(currentIndex);
			setState(PlaylistLoader.LoaderState.DONE);
			return playlist;
		}

		/**
		 * The feed's items that have an enclosure, as remote items: title, description, enclosure
		 * URL, pubDate, itunes:duration (seconds, m:ss or h:mm:ss) and author.
		 */
		private static List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<>();
			// try-with-resources closes the stream even when parsing throws.
			try (InputStream in = new URL(url).openStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect the encoding from the document itself.
				parser.setInput(in, null);
				AudioItem episode = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// Local names: "itunes:duration" reads as "duration" with or without namespace processing.
					String tag = parser.getName() != null ? parser.getName().substring(parser.getName().indexOf(':') + 1) : null;
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						if (episode.uri != null) {
							episodes.add(episode);
						}
						episode = null;
					} else if (event == XmlPullParser.START_TAG && episode != null) {
						// Tags outside an item, such as the channel's own title and description,
						// are ignored because episode is null there.
						if ("title".equals(tag)) {
							episode.title = parser.nextText();
						} else if ("description".equals(tag)) {
							episode.description = parser.nextText();
						} else if ("enclosure".equals(tag)) {
							episode.uri = parser.getAttributeValue(null, "url");
						} else if ("pubDate".equals(tag)) {
							episode.date = parser.nextText();
						} else if ("duration".equals(tag)) {
							episode.duration = seconds(parser.nextText());
						} else if ("author".equals(tag)) {
							episode.author = parser.nextText();
						}
					}
				}
			}
			return episodes;
		}

		/** "75", "1:15" and "0:01:15" are 75 seconds; unreadable text is 0 (unknown). */
		private static int seconds(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					// Each colon-separated part multiplies the running total by 60 before adding
					// itself: "0:01:15" gives 0, then 1, then 75.
					seconds = seconds * 60 + Integer.parseInt(part);
				}
			} catch (NumberFormatException e) {
				seconds = 0;
			}
			return seconds;
		}

		private synchronized void setState(PlaylistLoader.LoaderState newState) {
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = newState;
			}
		}

		public void cancel() {
			// This writes without the lock. A build in progress notices it at its next entry, and
			// the build's later state changes are then ignored.
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}
}
