/*
 * Describes one playable track and carries it between components as a Parcelable. Two items count
 * as the same track only by type plus a non-empty uri, never by title or any other field.
 */
package com.mivorio.dev430593.app476307;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist. Depending on its type, uri is the file name of an asset (inside the
 * playlist's folder), the path of a file on the device, or the URL of a remote file or a live
 * stream. duration is in seconds, 0 when unknown.
 */
public class AudioItem implements Parcelable {

	/** Where the uri of an item points. */
	public enum Type {
		ASSET,
		LOCAL,
		REMOTE,
		STREAM;

		/** A live stream has no end and no file that could be downloaded. */
		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/** The item that stands for "no track". It has no uri, so it is the same as no other item. */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.LOCAL);

	/**
	 * Together with type, the only field isSameAs compares.
	 */
	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String date;
	public int duration;
	public String author;
	public Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are items with the same type and the same non-empty uri. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem item) {
		// Example: an ASSET item and a LOCAL item that both have uri ep1.mp3 are not the same, and
		// two items whose uri is "" never are.
		return item != null && uri != null && uri.length() > 0 && type == item.type
				&& uri.equals(item.uri);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isLocal() {
		return type == Type.LOCAL;
	}

	/** Remote files and live streams. */
	public boolean isRemote() {
		return type == Type.REMOTE || type == Type.STREAM;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(author);
		// Fields are written in the order createFromParcel reads them. type goes as its enum name,
		// so it must be set before an item is parcelled.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the three readString calls left to right, matching the uri, title,
			// description write order; type stays null until it is read last.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			item.author = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
