/*
 * Loads a playlist from a file, expands the in-memory playlist with tracks from string-array
 * resources, and saves a playlist to a file, reporting each outcome as a local broadcast. Intents
 * are handled one at a time on the IntentService worker thread by onHandleIntent, while the cancel
 * action is intercepted earlier, in onStartCommand on the main thread, which sets a flag and
 * cancels the active Playlist.Store or Playlist.Builder. Every status change goes both to a field
 * and to shared preferences named by prefix, so the static readStatus helpers can see it from
 * outside the service. The loaded or expanded playlist is kept in a static field shared by every
 * instance.
 */
package com.valmelia.maknin.algerie;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio251538_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance; the loaded and expanded broadcasts replace
	 * it, and ACTION_SAVE and ACTION_EXPAND read it, so an expand before any load ends in
	 * ERROR_EXPANDING.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Also names the shared preferences file in which the status is stored under the key STATUS.
	 */
	public static final String prefix = "com.valmelia.maknin.algerie.Audio251538.PlaylistManager";
	
	private static final String STATUS = "STATUS";
	
	// define actions which can be performed
	private static final String BASE_ACTION = prefix + ".action";
	private static final String ACTION_CANCEL = BASE_ACTION + ".CANCEL";
	private static final String ACTION_EXPAND = BASE_ACTION + ".EXPAND";
	private static final String ACTION_LOAD = BASE_ACTION + ".LOAD";
	private static final String ACTION_SAVE = BASE_ACTION + ".SAVE";
	
	// define broadcasts
	private static final String BASE_BROADCAST = prefix + ".broadcast";
	private static final String BROADCAST_ERROR = BASE_BROADCAST + ".ERROR";	
	private static final String BROADCAST_PLAYLIST_LOADED = BASE_BROADCAST + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST + ".PLAYLIST_EXPANDED";	
	private static final String BROADCAST_PLAYLIST_SAVED = BASE_BROADCAST + ".PLAYLIST_SAVED";	
	
	public static final String EXTRA_FILES_RES_ID = "com.valmelia.maknin.algerie.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID= "com.valmelia.maknin.algerie.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmelia.maknin.algerie.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmelia.maknin.algerie.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.valmelia.maknin.algerie.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.valmelia.maknin.algerie.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valmelia.maknin.algerie.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmelia.maknin.algerie.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.valmelia.maknin.algerie.PlaylistManager.extra.STATUS";
	
	private LocalBroadcastManager localBroadcastManager;	
	
	/**
	 * Parsed with Long.valueOf where it is used: 24 × 60 × 60 × 1000 = 86,400,000 ms; it applies
	 * only when a load intent lacks the max-age extra, and buildLoadIntent always supplies 0.
	 */
	private static final String DEFAULT_MAX_AGE_MILLISECS = "86400000"; // 24 hours
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.Builder playlistExpander;
	private volatile Playlist.Store playlistLoader;
	
	/**
	 * In-memory copy of the latest status; broadcasts report it by name().
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	/**
	 * Set by ACTION_CANCEL and never cleared anywhere in this class, so it affects every later
	 * load and expand handled by this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * These helpers read the persisted status, so they report whatever any instance last wrote,
	 * even when no instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistManagerStatus.EXPANDING;		
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;		
	}

	public static String getPrefix() {
		return prefix + ".";
	}

	/**
	 * Returns UNKNOWN when the key was never written; saveStatus stores enum names, which valueOf
	 * maps back to constants.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences statusPreferences=
			context.getSharedPreferences(
				prefix, Context.MODE_PRIVATE);
		if (statusPreferences != null && 
			statusPreferences.contains(STATUS)) {
			status = PlaylistManagerStatus.valueOf(
				statusPreferences.getString(
					STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager =
			LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A pending or running loader is left alone while saving, because during a save playlistLoader
	 * holds the saving store; the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistManagerStatus.SAVING) {
			if (playlistLoader != null && 
				(playlistLoader.state ==
				Playlist.Store.State.PENDING 
				|| playlistLoader.state == Playlist.Store.State.RUNNING)) {
				playlistLoader.state = Playlist.Store.State.CANCELLED;
			}
		}
		if (playlistExpander != null && 
			(playlistExpander.state ==
			Playlist.Builder.State.PENDING
			|| playlistExpander.state == Playlist.Builder.State.RUNNING)) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcast = null;
		String filename = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra falls back to 24 hours; a value of 0 or less disables the age
				// check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Long.valueOf(DEFAULT_MAX_AGE_MILLISECS));
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);					
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals reports CANCELLED_LOADING even if a playlist
					// came back, and currentPlaylist is then left unchanged.
					if (cancelled || 
						((playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) { 
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					} else {
						broadcastPlaylistLoaded(filename, playlist);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist turns a null currentPlaylist or a missing filename into an
				// ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				final Playlist sourcePlaylist = currentPlaylist;
				// if no existing playlist has been loaded, then we can't 
				// expand it
				if (sourcePlaylist == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					// Resource ids default to 0 when the extras are absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces no save; a null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder starts from the source id and title, copies the
							// remaining metadata, then appends tracks from the four resource
							// arrays before build().
							playlistExpander =
								new Playlist.Builder(
									sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.path = sourcePlaylist.path;
								playlistExpander.created = sourcePlaylist.created;
								playlistExpander.creator = sourcePlaylist.creator;
								playlistExpander.modified = sourcePlaylist.modified;
								expandedPlaylist =
									playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}						
					} 
					// Checked after build() returns, since a cancel from onStartCommand or
					// onDestroy can land while tracks are being added.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						// The service is notified with the source playlist;
						// broadcastPlaylistExpanded then makes the expanded one current.
						AudioService.notifyPlaylistExpanded(sourcePlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null unless the stored playlist loads without cancel or failure and is fresh enough.
	 * The local status shadows the field, and only FRESH is set directly, because its notification
	 * must follow it. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
	 * 90,000,000, which exceeds maxAge, so the result is STALE and null. A timestamp in the future
	 * gives a negative age and is also STALE unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.Store();
		PlaylistManagerStatus status = null;
		if (playlistLoader != null) {
			try {
				// Taken before load, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() &&
					playlistLoader.state != Playlist.Store.State.FAILED) {
					long age = now - playlistLoader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						newPlaylist = new Playlist(playlistLoader, this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.notifyPlaylistLoaded(newPlaylist);
					} else {
						status = PlaylistManagerStatus.STALE;
					}
				}
			} catch (final FileNotFoundException fnfe) {
				status = PlaylistManagerStatus.NOT_FOUND;				
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistManagerStatus.ERROR_LOADING;
			}
			if (status != null) {
				setStatus(status);
			}
		}
		return newPlaylist;
	}	
	
	/**
	 * errorSaving starts true so that every path without a completed save, including null or empty
	 * input, ends with ERROR_SAVING and an error broadcast. The store wrapping the playlist
	 * replaces playlistLoader, which is why onDestroy skips it while SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			playlistLoader = new Playlist.Store(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastPlaylistSaved(filename);
				errorSaving = false;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}								
		} 
		if (errorSaving) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);	
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier intent is still being handled; the cancel intent still reaches onHandleIntent, which
	 * ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent,
		final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// cancel playlist loading
					playlistLoader.state = Playlist.Store.State.CANCELLED;
				}
				if (playlistExpander != null) {
					// cancel playlist expander
					playlistExpander.cancel();
				}
				stopSelf();
			}
		} 
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) { 
		this.status = newStatus; 
		saveStatus(STATUS, newStatus);	
	}
	
	private void saveStatus(String key, PlaylistManagerStatus status) {
		SharedPreferences statusPreferences=
			getSharedPreferences(
				prefix, Context.MODE_PRIVATE);
		if (statusPreferences != null) {
			SharedPreferences.Editor editor =
				statusPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name is always included; filename and playlist id only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);				
	}
	
	/**
	 * Sets currentPlaylist before sending, so receivers that call getCurrentPlaylist see the new
	 * playlist.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist == null) {
			return;
		}
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcast);		
	}
	
	/**
	 * Same ordering as the loaded broadcast: the expanded playlist becomes current before
	 * receivers are told.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist == null) {
			return;
		}
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcast);		
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio251538_PlaylistManager() {
		super("Audio251538_PlaylistManager");
	}

	/**
	 * Max age 0 disables the staleness check, so a stored playlist of any age loads.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio251538_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
	}
}
