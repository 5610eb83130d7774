package com.valmelia.maknin.algerie;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a shuffle order and a repeat mode.
 */
public class Playlist {
	
	private static final String TAG = "Playlist";
	
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	
	/** AUTOMATIC: built from the app's track resources. */
	public enum Type { AUTOMATIC }
	
	/** Why the list moves on: a user's request or the end of the track that was playing. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }
	
	/**
	 * The identity for isSameAs; distinct playlists with a null id are never the same.
	 */
	public String id;
	public String title;
	public String description;
	public String creator;
	public String path;
	/** The asset folder that holds the playlist's ASSET tracks. */
	public String folder;
	public long created;
	public long modified;
	public long lastModified;
	public Type type;
	/**
	 * Neither written by Store nor copied by the Store constructor, so a loaded playlist starts
	 * Stopped.
	 */
	public AudioService.State state = AudioService.State.Stopped;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<>();
	/** In SHUFFLE the play order: a permutation of the item indices. */
	public List<Integer> shuffleOrder;
	
	/**
	 * -1 or an index into items as last set; changing items afterwards can leave it past the end,
	 * which getItem treats as no track.
	 */
	private int currentIndex = -1;
	
	private Playlist() {
	}
	
	/**
	 * The playlist that store has loaded.
	 */
	public Playlist(Store store, Context context) {
		// Needs a store that has loaded or was given a playlist.
		Playlist loaded = store.playlist;
		id = loaded.id;
		title = loaded.title;
		description = loaded.description;
		creator = loaded.creator;
		path = loaded.path;
		folder = loaded.folder;
		created = loaded.created;
		modified = loaded.modified;
		lastModified = loaded.lastModified;
		type = loaded.type;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		// items and shuffleOrder are shared with the store's playlist, not copied, so changes to
		// one show in the other.
		items = loaded.items;
		shuffleOrder = loaded.shuffleOrder;
		currentIndex = loaded.currentIndex;
	}
	
	/**
	 * True when the track types hold a feed, which expanding replaces by the feed's tracks.
	 */
	public static boolean isExpandable(Context context) {
		String[] types = context.getResources().getStringArray(R.array.Audio251538_track_types);
		// Compares by enum name: the resource array holds AudioItem.Type names such as FEED.
		return Arrays.asList(types).contains(AudioItem.Type.FEED.name());
	}
	
	/**
	 * A playlist keeps no derived state, so there is nothing to prepare before it is compared
	 * with another one.
	 */
	public static void prepareSync() {
	}
	
	public int size() {
		// A null items list counts as empty.
		return items == null ? 0 : items.size();
	}
	
	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}
	
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}
	
	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}
	
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}
	
	/** -1 when no track is current. */
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	/** An index outside the list leaves no track current. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}
	
	public boolean isCurrentIndex(int index) {
		// The -1 guard keeps "no track" from matching a currentIndex of -1.
		return index != -1 && index == currentIndex;
	}
	
	public boolean isSameAs(Playlist other) {
		return other == this || (other != null && id != null && id.equals(other.id));
	}
	
	/**
	 * Makes a new random shuffle order of all the items.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		// An empty list gives an empty order.
		Collections.shuffle(order);
		shuffleOrder = order;
	}
	
	/**
	 * Moves to the next track and returns its index, or -1 when the list stops. With no current
	 * track the first one plays. At the end only ALL_TRACKS wraps to the start. ONE_TRACK keeps
	 * the current track when it ended; asked by the user it moves on like OFF.
	 */
	public int next(AdvanceReason reason) {
		// Only an ended track repeats; with no current track this falls through to step and starts
		// at the first.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
			&& isValidIndex(currentIndex)) {
			return currentIndex;
		}
		return step(1);
	}
	
	/**
	 * Moves to the previous track and returns its index, or -1 when the list stops. With no
	 * current track the last one plays. At the start only ALL_TRACKS wraps to the end.
	 */
	public int previous() {
		return step(-1);
	}
	
	/**
	 * Moves by direction (1 or -1) in the play order: the shuffle order in SHUFFLE, else the
	 * item order.
	 */
	private int step(int direction) {
		int size = size();
		if (size == 0) {
			currentIndex = -1;
			return -1;
		}
		List<Integer> order = null;
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// An order made for another list would point at the wrong tracks.
			if (shuffleOrder == null || shuffleOrder.size() != size) {
				shuffle();
			}
			order = shuffleOrder;
		}
		int position = -1;
		if (isValidIndex(currentIndex)) {
			// In SHUFFLE the position is found in the order; an index missing from it gives -1 and
			// the walk restarts at an end.
			position = order == null ? currentIndex : order.indexOf(currentIndex);
		}
		int newPosition;
		if (position == -1) {
			// Nothing current: forward starts at the first position, backward at the last.
			newPosition = direction > 0 ? 0 : size - 1;
		} else {
			newPosition = position + direction;
			if (newPosition < 0 || newPosition >= size) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					currentIndex = -1;
					return -1;
				}
				// Wraps: with 5 tracks, 5 becomes 0 and -1 becomes (-1 + 5) % 5 = 4.
				newPosition = (newPosition + size) % size;
			}
		}
		// Maps the play position back to an item index: with the order [2, 0, 1], position 1 is
		// item 0.
		currentIndex = order == null ? newPosition : order.get(newPosition);
		return currentIndex;
	}
	
	/**
	 * Builds a playlist; addTracks fills it from the track resource arrays, fetching the tracks
	 * of each feed over HTTP.
	 */
	public static class Builder {
		
		public enum State { PENDING, RUNNING, LOADING, LOADED, CANCELLED, FAILED }
		
		public String id;
		public String title;
		public String description;
		public String creator;
		public String path;
		public long created;
		public long modified;
		/** When the items were gathered; becomes the playlist's lastModified. */
		public long timestamp;
		public Type type = Type.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public List<AudioItem> items;
		/**
		 * Volatile so a cancel() from another thread is seen between tracks and between feed
		 * items.
		 */
		public volatile State state = State.PENDING;
		
		/** The feed being fetched, so that cancel() can break off its download. */
		private volatile HttpURLConnection connection;
		
		public Builder(Context context) {
		}
		
		public Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}
		
		/**
		 * Adds one track for each entry of the four arrays; a FEED entry, whose file is the
		 * feed's address, is replaced by the feed's tracks. A feed that cannot be read stops it
		 * with the state FAILED, and build() then gives null. Stops when cancelled.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A builder cancelled before it starts stays CANCELLED and adds nothing.
			if (isCancelled()) {
				return this;
			}
			state = State.RUNNING;
			// items is kept across calls, so a second call appends to the tracks of the first.
			if (items == null) {
				items = new ArrayList<>(files.length);
			}
			// The four arrays are read at the same index; titles, descriptions and types must be
			// at least as long as files.
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return this;
				}
				// valueOf throws IllegalArgumentException for a name that AudioItem.Type lacks.
				AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
				if (type == AudioItem.Type.FEED) {
					try {
						items.addAll(readFeed(files[i]));
					} catch (IOException | XmlPullParserException e) {
						// An error caused by cancel() disconnecting the feed is not a failure: the
						// next check in the loop returns with CANCELLED.
						if (!isCancelled()) {
							Log.w(TAG, "Could not read the feed " + files[i], e);
							state = State.FAILED;
							return this;
						}
					}
				} else {
					AudioItem.Builder item = new AudioItem.Builder();
					item.uri = files[i];
					item.title = titles[i];
					item.description = descriptions[i];
					item.type = type;
					items.add(item.build());
				}
			}
			// A cancelled builder keeps CANCELLED and gets no timestamp.
			if (!isCancelled()) {
				timestamp = System.currentTimeMillis();
				state = State.LOADED;
			}
			return this;
		}
		
		public void cancel() {
			// The state is set before disconnecting, so the reader, broken off by disconnect, sees
			// the cancel and does not report FAILED.
			state = State.CANCELLED;
			// Read once into a local, since readFeed may clear the field between the check and the
			// call.
			HttpURLConnection current = connection;
			if (current != null) {
				current.disconnect();
			}
		}
		
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
		
		/** Null when a feed could not be read. */
		public Playlist build() {
			// A cancelled or unfinished builder still builds, with the tracks gathered so far.
			if (state == State.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.creator = creator;
			playlist.path = path;
			// The builder has no folder of its own; the playlist's folder is its path.
			playlist.folder = path;
			playlist.created = created;
			playlist.modified = modified;
			playlist.lastModified = timestamp;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (items != null) {
				// Copied so that later addTracks calls do not change a built playlist.
				playlist.items = new ArrayList<>(items);
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// A shuffled playlist gets a fresh order each time it is built.
				playlist.shuffle();
			}
			return playlist;
		}
		
		private List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException {
			HttpURLConnection feed = (HttpURLConnection) new URL(address).openConnection();
			// Published before the cancel check below, so a cancel() from here on can disconnect
			// it.
			connection = feed;
			try {
				// A cancel that came before the field was set could not disconnect this
				// connection; this check catches it.
				if (isCancelled()) {
					return Collections.emptyList();
				}
				// 15 s to connect and 30 s per read; a stall throws SocketTimeoutException, an
				// IOException, which fails the build.
				feed.setConnectTimeout(15000);
				feed.setReadTimeout(30000);
				int code = feed.getResponseCode();
				// Any code but 200 fails the whole build, not only this feed.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + address);
				}
				InputStream in = feed.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					// A null encoding lets the parser take it from the XML declaration.
					parser.setInput(in, null);
					return parseFeed(parser);
				} finally {
					in.close();
				}
			} finally {
				// Cleared so a later cancel() does not touch this finished connection.
				connection = null;
				feed.disconnect();
			}
		}
		
		/**
		 * Each RSS item with an enclosure becomes a REMOTE_FILE track: its title, description
		 * and enclosure url.
		 */
		private List<AudioItem> parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
			List<AudioItem> found = new ArrayList<>();
			AudioItem.Builder item = null;
			int event = parser.getEventType();
			// A cancel stops parsing and returns the tracks found so far.
			while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// Tags outside an item, such as the channel's own title, are ignored because
					// item is still null.
					if ("item".equals(name)) {
						item = new AudioItem.Builder();
						item.type = AudioItem.Type.REMOTE_FILE;
					} else if (item != null) {
						if ("title".equals(name)) {
							// nextText moves onto the END_TAG, so the next() at the bottom of the
							// loop goes past it.
							item.title = parser.nextText().trim();
						} else if ("description".equals(name)) {
							item.description = parser.nextText().trim();
						} else if ("enclosure".equals(name)) {
							// Only the enclosure's url is kept; a second enclosure in the same
							// item replaces the first.
							item.uri = parser.getAttributeValue(null, "url");
						}
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
					// An item without an enclosure url is dropped.
					if (item.uri != null && item.uri.length() > 0) {
						found.add(item.build());
					}
					item = null;
				}
				event = parser.next();
			}
			return found;
		}
	}
	
	/**
	 * Saves a playlist to, or loads one from, a JSON file in the app's private files.
	 */
	public static class Store {
		
		public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }
		
		/**
		 * Volatile so a cancel from another thread is seen between reads.
		 */
		public volatile State state = State.PENDING;
		
		/** When the playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		
		/**
		 * Given by the Store(Playlist) constructor for save, or set by load; read by
		 * Playlist(Store, Context).
		 */
		private Playlist playlist;
		
		/** A store to load into. */
		public Store() {
		}
		
		/** A store that saves playlist. */
		public Store(Playlist playlist) {
			this.playlist = playlist;
		}
		
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
		
		/**
		 * Reads the playlist and the time it was saved. Throws FileNotFoundException when there
		 * is no such file; returns early, with the state CANCELLED, when cancelled.
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// The cancel is checked before each 8 KB read; a read already begun runs to
					// its end.
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				// A cancelled load returns without parsing and leaves playlist as it was.
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				// getLong throws JSONException when the timestamp is missing, which makes the file
				// bad.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				if (!isCancelled()) {
					state = State.DONE;
				}
			} catch (JSONException e) {
				// A bad file is FAILED even when cancelled, unlike an IOException.
				state = State.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			} catch (IOException e) {
				// A read broken off by a cancel keeps CANCELLED; the exception is still thrown.
				if (!isCancelled()) {
					state = State.FAILED;
				}
				throw e;
			}
		}
		
		/**
		 * Writes the playlist with the current time as its timestamp. A save cancelled before
		 * it writes throws InterruptedIOException.
		 */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			byte[] data;
			try {
				// This timestamp is the save time, apart from the playlist's own lastModified.
				timestamp = System.currentTimeMillis();
				data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Could not write playlist " + filename, e);
			}
			// Checked once, before the file is opened; once writing starts the save runs to the
			// end.
			if (isCancelled()) {
				throw new InterruptedIOException("Saving " + filename + " was cancelled");
			}
			// MODE_PRIVATE replaces any earlier file of this name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			state = State.DONE;
		}
		
		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("creator", playlist.creator);
			json.put("path", playlist.path);
			json.put("folder", playlist.folder);
			json.put("created", playlist.created);
			json.put("modified", playlist.modified);
			json.put("lastModified", playlist.lastModified);
			// A null value leaves the key out, which string() reads back as null.
			json.put("type", name(playlist.type));
			json.put("shuffleMode", name(playlist.shuffleMode));
			json.put("repeatMode", name(playlist.repeatMode));
			// Written as is; fromJson passes it through setCurrentIndex, so an index beyond the
			// loaded items becomes -1.
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.items.get(i);
				JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("type", name(item.type));
				items.put(entry);
			}
			json.put("items", items);
			if (playlist.shuffleOrder != null) {
				// Written only when present; without it a SHUFFLE playlist makes a new order on
				// its first step.
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
			}
			return json;
		}
		
		private Playlist fromJson(JSONObject json) throws JSONException {
			Playlist loaded = new Playlist();
			loaded.id = string(json, "id");
			loaded.title = string(json, "title");
			loaded.description = string(json, "description");
			loaded.creator = string(json, "creator");
			loaded.path = string(json, "path");
			loaded.folder = string(json, "folder");
			loaded.created = json.optLong("created");
			loaded.modified = json.optLong("modified");
			loaded.lastModified = json.optLong("lastModified");
			String type = string(json, "type");
			// An unknown name throws IllegalArgumentException from valueOf.
			loaded.type = type == null ? null : Type.valueOf(type);
			String shuffleMode = string(json, "shuffleMode");
			// A missing mode loads as null, not as the SEQUENTIAL or OFF defaults.
			loaded.shuffleMode = shuffleMode == null ? null : ShuffleMode.valueOf(shuffleMode);
			String repeatMode = string(json, "repeatMode");
			loaded.repeatMode = repeatMode == null ? null : RepeatMode.valueOf(repeatMode);
			JSONArray items = json.getJSONArray("items");
			// A cancel stops adding entries; load then ends without DONE.
			for (int i = 0; i < items.length() && !isCancelled(); i++) {
				JSONObject entry = items.getJSONObject(i);
				AudioItem.Builder item = new AudioItem.Builder();
				item.uri = string(entry, "uri");
				item.title = string(entry, "title");
				item.description = string(entry, "description");
				String itemType = string(entry, "type");
				item.type = itemType == null ? null : AudioItem.Type.valueOf(itemType);
				loaded.items.add(item.build());
			}
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null) {
				loaded.shuffleOrder = new ArrayList<>(order.length());
				for (int i = 0; i < order.length(); i++) {
					loaded.shuffleOrder.add(order.getInt(i));
				}
			}
			// Set after the items so the index is checked against the loaded list; a missing or
			// out-of-range index becomes -1.
			loaded.setCurrentIndex(json.optInt("currentIndex", -1));
			return loaded;
		}
		
		private static String name(Enum<?> value) {
			return value == null ? null : value.name();
		}
		
		/** The string at key, or null when there is none. */
		private static String string(JSONObject json, String key) throws JSONException {
			// isNull is true both for a missing key and for JSON null.
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
