package com.valmelia.maknin.algerie;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is the file name inside the playlist's folder,
 * for the other types it is the http or https address of the file, stream or feed.
 */
public final class AudioItem implements Parcelable {
	
	/**
	 * The names are the values of the track types resource array.
	 */
	public enum Type {
		ASSET,
		REMOTE_FILE,
		LIVE_STREAM,
		/** An RSS feed, which expanding replaces by the files it lists. */
		FEED;
		
		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}
	
	/**
	 * empty() returns this one instance every time, and its fields are public and mutable.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", null);
	
	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;
	
	private AudioItem(String uri, String title, String description, String album,
		String artist, String year, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.type = type;
	}
	
	public static AudioItem empty() {
		return EMPTY;
	}
	
	/**
	 * A remote address is a link that can be shared.
	 */
	public boolean hasLink() {
		return isRemote();
	}
	
	public boolean isRemote() {
		if (uri == null) {
			return false;
		}
		String lower = uri.toLowerCase(java.util.Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}
	
	public boolean isAsset() {
		return type == Type.ASSET;
	}
	
	/**
	 * Null-safe equality; two nulls are the same item.
	 */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return ObjectUtils.equal(a, b);
	}
	
	/**
	 * The uri without surrounding blanks, and "" for null, so that uris can be compared.
	 */
	public static String normalizeUri(String uri) {
		return uri == null ? "" : uri.trim();
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// All seven fields must match, so the same uri with another title is a different item.
		// isSame, and AudioService's track-changed check, depend on this.
		return ObjectUtils.equal(uri, other.uri)
			&& ObjectUtils.equal(title, other.title)
			&& ObjectUtils.equal(description, other.description)
			&& ObjectUtils.equal(album, other.album)
			&& ObjectUtils.equal(artist, other.artist)
			&& ObjectUtils.equal(year, other.year)
			&& type == other.type;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal items get equal hashes.
		return java.util.Arrays.hashCode(
			new Object[] { uri, title, description, album, artist, year, type });
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		// A null type is written as a null string and read back as null. Other types are read back
		// with valueOf, so their names must match.
		dest.writeString(type == null ? null : type.name());
	}
	
	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String album = in.readString();
			String artist = in.readString();
			String year = in.readString();
			String type = in.readString();
			return new AudioItem(uri, title, description, album, artist, year,
				type == null ? null : Type.valueOf(type));
		}
		
		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
	
	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public Type type;
		
		public AudioItem build() {
			// Album, artist and year are left null.
			return new AudioItem(uri, title, description, null, null, null, type);
		}
	}
}
