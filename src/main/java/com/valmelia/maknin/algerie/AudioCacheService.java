/*
 * Keeps a map of downloaded audio items for one named cache file at a time, starts separate
 * loader, saver, downloader and updater services, and reacts to the local broadcasts they send
 * back. A download request marks the item queued, starts the downloader, raises a foreground
 * progress notification and records the key in a pending set. Each terminal downloader or updater
 * reply settles that key and lowers an active count; when the count reaches zero, the map is saved
 * if it changed and the foreground state is dropped. Loads and saves are matched to their replies
 * through the loadingFile, savingFile and currentFile names. Maps live in a static table keyed by
 * cache file name, and item state changes reported by the current map are rebroadcast locally and
 * passed to an optional listener.
 */
package com.valmelia.maknin.algerie;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service implementation that allows 'pre-fetching' of audio files. A cache/map is maintained via
 * the AudioCacheMap class, which can be saved to or loaded from (disk) storage using the
 * AudioCacheSaver and AudioCacheLoader classes.
 *
 * As the name implies, this service is intended to operate on audio files. The default maximum
 * cache size is, therefore, fixed at 1024 items.
 */

public class AudioCacheService extends    Service
                               implements AudioCacheControl {

    /**
     * Capacity given to every map this service creates, in the field initializer, in onCreate and
     * in switchCache; defaultCacheSize returns the same value.
     */
    static final int cacheDefaultSize = 1024;         // Default cache size.

    /**
     * lastChangeTime is set on status changes, merged or loaded maps and accepted resume
     * positions; lastSavedTime is set only when the saver reports SAVED for savingFile. A save is
     * due while the change is later, e.g. a change at 5000 ms and a save at 4000 ms counts as
     * unsaved.
     */
    private long lastChangeTime, lastSavedTime;       // Used to determine if cache has changed.
    /**
     * Raised once per started download by showForegroundNotification and lowered by each terminal
     * reply for a same-cache or pending key, clamped at zero; reaching zero triggers saveIfChanged
     * and stopForeground.
     */
    private int activeDownloads;                      // Number of active downloads.
    /**
     * Names of the cache files whose loader or saver reply is awaited; each is reset to empty when
     * a matching reply arrives, so replies naming other files are ignored.
     */
    private String loadingFile, savingFile;
    /**
     * Name of the cache file the current map belongs to; download() stamps it on each request so
     * replies can be matched, and SAVE_CACHE and LOAD_CACHE fall back to it when no filename is
     * given.
     */
    String currentFile = "";
    /**
     * Cache file to load once the running save replies; cleared when loadCache starts it or when
     * the loader reports it loaded.
     */
    private String queuedLoad = "";

    /**
     * Static, so a map stays reachable by cache file name through findMap across service
     * instances; it is a ConcurrentHashMap created on the first registerMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Keys of downloads started and not yet settled; created lazily and set back to null whenever
     * it empties, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Every broadcast sent or received in this class goes through this in-process manager, which
     * onCreate sets before anything can use it.
     */
    LocalBroadcastManager localBroadcastManager;


    //--------------------------------------------------------------------------------------------
    // -                                      Callbacks                                         -
    //--------------------------------------------------------------------------------------------

    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Called by a map when it has deleted an item's file; b reports whether the deletion
        // worked, and the outcome goes out either as DELETED or as ERROR carrying a message with
        // the failed path.
        @Override
        public final void onDeleted(final String file, final String path, final boolean b) {
            if (b) {
                broadcastDeleted(file, path);
            }
            else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starting map with no file name; onCreate keeps it unless it is null or the EMPTY map, and
     * attaches statusCallback, which this initializer does not.
     */
    AudioCacheMap currentMap = new AudioCacheMap(cacheDefaultSize, deleteListener);

    /**
     * Set as the statusListener of whichever map is current, so every state change the map reports
     * marks the cache as changed, is rebroadcast as STATUS_CHANGE with the state's enum name, and
     * reaches the outside listener if one is set.
     */
    private AudioCacheControl.StatusListener statusCallback = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(final String file, final CacheItem.ItemState state) {
            // Stamping the change time first makes the next saveIfChanged write this state.
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.valmelia.maknin.algerie.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valmelia.maknin.algerie.extra.STATUS", state.name());
            intent.putExtra("com.valmelia.maknin.algerie.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);

            // The outside listener is null unless assigned; the local broadcast above goes out
            // either way.
            if (statusListener != null) {
                statusListener.onStatusChanged(file, state);
            }
        }
    };


    //--------------------------------------------------------------------------------------------
    // -                                      Broadcasts                                        -
    //--------------------------------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the downloader's outcomes. A reply is acted on when it names the current cache
         * file or when its key is already in the current map; replies for keys outside this cache
         * are not applied to the map, and a DOWNLOADED for another cache is handed to the updater
         * service instead.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFile = intent.getStringExtra("com.valmelia.maknin.algerie.extra.AUDIO_CACHE_FILENAME");
            // True only for replies to requests made while this cache file was current, since
            // download() puts currentFile into each request; after switchCache, older downloads
            // stop matching.
            final boolean sameAudioCache = (audioCacheFile != null) && audioCacheFile.equals(currentFile);
            // Marks the item as downloading and records its key as pending, so its later outcome
            // lowers activeDownloads even if the cache changes in between; adding a key already
            // added by download() leaves the set unchanged.
            if ("com.valmelia.maknin.algerie.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (sameAudioCache || currentMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.valmelia.maknin.algerie.extra.TO_PATH");
                        currentMap.setItemState(fromUri, CacheItem.ItemState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.valmelia.maknin.algerie.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (sameAudioCache || currentMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.valmelia.maknin.algerie.extra.TO_PATH");

                        // The finished file is flagged to be kept before the DOWNLOADED state is
                        // recorded.
                        currentMap.setItemKeep(fromUri, true);
                        currentMap.setItemState(fromUri, CacheItem.ItemState.DOWNLOADED);

                        // With autoplay, the caller's PendingIntent is sent once the file is in
                        // place; a cancelled PendingIntent is ignored and the download still
                        // counts as done.
                        if (intent.getBooleanExtra("com.valmelia.maknin.algerie.extra.AUTOPLAY", false)) {
                            final PendingIntent pintent = intent.getParcelableExtra("com.valmelia.maknin.algerie.extra.AUTOPLAY_INTENT");
                            if (pintent != null) {
                                try {
                                    pintent.send();
                                }
                                catch (PendingIntent.CanceledException ignore){}
                            }
                        }

                        // Decides whether this reply may lower activeDownloads. isPending must be
                        // read before the key is removed just below, or it would always be false
                        // for downloads from another cache.
                        boolean shouldModifyState = sameAudioCache;

                        // The item may be a pending download started for another audio cache file.
                        if (!shouldModifyState) {
                            shouldModifyState = isPending(fromUri);
                        }

                        // Removing the key, and dropping the set once empty, stops a later
                        // CANCELLED or ERROR reply for the same key from lowering the count again.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Rebroadcasts the downloader's source and target to local listeners.
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        // After the last counted download, the map is saved if it changed and the
                        // foreground notification is removed; clamping at zero absorbs an extra
                        // reply. Example: two downloads give a count of 2, the first reply leaves
                        // 1, and the second leaves 0 and starts the save.
                        if (shouldModifyState) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A reply naming another cache file is not written into this map; instead the
                    // updater service is started with the original extras plus the cache name, key
                    // and path, and its reply is handled by AudioCacheUpdaterReceiver.
                    if (!sameAudioCache) {
                        final String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.TO_PATH");

                        if ((audioCacheFile != null) && (audioCacheFile.length() > 0) &&
                            (fromUri != null) && (fromUri.length() > 0) &&
                            (filename != null) && (filename.length() > 0)) {

                            final Intent saveIntent = new Intent("com.valmelia.maknin.algerie.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheUpdater.class);

                            if (intent != null) {
                                saveIntent.putExtras(intent.getExtras());
                            }

                            saveIntent.putExtra("com.valmelia.maknin.algerie.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            saveIntent.putExtra("com.valmelia.maknin.algerie.extra.KEY", fromUri);
                            saveIntent.putExtra("com.valmelia.maknin.algerie.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
                return;
            }

            // Progress only refreshes the notification; the item state is left unchanged.
            if ("com.valmelia.maknin.algerie.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (sameAudioCache || currentMap.hasItem(fromUri)) {
                        final long progress = intent.getLongExtra("com.valmelia.maknin.algerie.extra.PROGRESS_BYTES", 0L);
                        final long total = intent.getLongExtra("com.valmelia.maknin.algerie.extra.TOTAL_BYTES", 0L);

                        final String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.TO_PATH");
                        // Shows only the last path segment, splitting on '/' and, if none is
                        // found, on '\'. Example: "/data/cache/a.mp3" gives "a.mp3", and a name
                        // with no separator is shown whole.
                        String filepath = "";
                        if (filename != null) {
                            filepath = filename;
                            int lastSeparator = filepath.lastIndexOf('/');
                            if (lastSeparator < 0) {
                                lastSeparator = filepath.lastIndexOf('\\');
                            }
                            if (lastSeparator >= 0) {
                                filepath = filepath.substring(lastSeparator + 1);
                            }
                        }

                        // Reuses the one builder and posts under the id that startForeground used,
                        // so each update replaces the same notification; the byte counts are cast
                        // to int for setProgress.
                        final Notification notification = getNotificationBuilder()
                            .setContentText(filepath)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Same bookkeeping as DOWNLOADED without the file handling: the state becomes
            // CANCELLED, and the count is lowered only for same-cache or still-pending keys,
            // checked before the key is removed.
            if ("com.valmelia.maknin.algerie.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (sameAudioCache || currentMap.hasItem(fromUri)) {
                        currentMap.setItemState(fromUri, CacheItem.ItemState.CANCELLED);

                        if (sameAudioCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // A non-empty downloader message is forwarded as the FILE extra of this service's
            // ERROR broadcast; otherwise broadcastError sends an empty FILE.
            if ("com.valmelia.maknin.algerie.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (sameAudioCache || currentMap.hasItem(fromUri)) {
                        currentMap.setItemState(fromUri, CacheItem.ItemState.ERROR);

                        final String message = intent.getStringExtra("com.valmelia.maknin.algerie.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.valmelia.maknin.algerie.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.valmelia.maknin.algerie.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            AudioCacheService.this.broadcastError();
                        }

                        // Settles the key and the count as for CANCELLED, so a failed download
                        // also ends the foreground notification once it was the last one.
                        if (sameAudioCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Acts on the saver's replies only for the file named in savingFile, then empties it so that
     * file can be saved again; only SAVED updates lastSavedTime. After any of the three replies a
     * queued load is started, so it begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if ("com.valmelia.maknin.algerie.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    // Once stamped, hasChangedSinceSave stays false until the next change.
                    lastSavedTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFile = "";
                    if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
                        // loadCache already clears queuedLoad when the names match; the assignment
                        // after it clears it in every case.
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
                return;
            }

            if ("com.valmelia.maknin.algerie.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
                return;
            }

            if ("com.valmelia.maknin.algerie.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = "";
                    if ((queuedLoad != null) && (queuedLoad.length() > 0)) {
                        loadCache(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }


    /**
     * Handles the loader's replies. A plain LOADED for the current file switches to the loaded
     * map, and a LOADED with MERGE_AND_DELETE folds another file's map into the current cache and
     * removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if ("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // In merge mode the loaded file is never made current: its map takes the
                    // listeners, absorbs the current map, is registered under currentFile, and its
                    // own file, table entry and not-found flag are handled below.
                    if (intent.getBooleanExtra("com.valmelia.maknin.algerie.extra.MERGE_AND_DELETE", false)) {
                        boolean broadcast = false;

                        // Merge the loaded map into the current one, then delete its file.
                        if (!filename.equals(currentFile)) {
                            // Relies on a map registered under this name; when there is none,
                            // nothing changes and no LOADED broadcast is sent.
                            final AudioCacheMap loadedMap = findMap(filename);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = deleteListener;
                                    loadedMap.statusListener = statusCallback;
                                    if ((loadedMap != currentMap) && (currentMap != null)) {
                                        // merge is called on the loaded map with the current map
                                        // as argument, and the loaded map is the one kept
                                        // afterwards.
                                        loadedMap.merge(currentMap);
                                    }
                                    currentMap = loadedMap;
                                    // Registered under currentFile rather than the loaded file's
                                    // name, so the merged map now stands for the current cache.
                                    registerMap(AudioCacheService.this.currentFile, currentMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted in the background and the
                                // result is ignored.
                                final File f = getFileStreamPath(filename);
                                final String fpath = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(final boolean b) {
                                        }
                                    }).execute(new String[]{fpath});
                                }

                                // Stored in the service's private preferences as "notfound_" plus
                                // the name, which isNotFound reads back.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if ((filename != null) && (filename.length() > 0)) {
                                    if (cacheMaps != null) {
                                        // Removing the entry leaves the merged map reachable only
                                        // under currentFile.
                                        cacheMaps.remove(filename);
                                    }
                                }
                                broadcast = true;
                            }
                        }
                        if (broadcast) {
                            // The merge changed the current map, so the change time is stamped to
                            // make the next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                    }
                    else {
                        // Only a load for the current file is applied; switchCache with merge true
                        // folds the map that was current into the loaded one. A LOADED for any
                        // other file is dropped and loadingFile is left as it was.
                        if (filename.equals(currentFile)) {
                            AudioCacheService.this.switchCache(filename, true);
                            if (filename.equals(queuedLoad)) {
                                queuedLoad = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
                return;
            }

            if ("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            // In merge mode a missing file is only marked not found, with no broadcast; for the
            // awaited plain load it is reported as an error and loadingFile is cleared.
            if ("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FILENAME");
                if (intent.getBooleanExtra("com.valmelia.maknin.algerie.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else  if ((filename != null) && filename.equals(loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    loadingFile = "";
                }
                return;
            }

            // Errors from merge requests are ignored; only the awaited plain load reports one.
            if ("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FILENAME");
                if (!intent.getBooleanExtra("com.valmelia.maknin.algerie.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Handles replies from the updater service started for downloads that finished under another
     * cache file. SAVED fires autoplay if asked and rebroadcasts DOWNLOADED; CANCELLED and ERROR
     * only settle a pending key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if ("com.valmelia.maknin.algerie.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valmelia.maknin.algerie.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    final String path = intent.getStringExtra("com.valmelia.maknin.algerie.extra.PATH");
                    if (intent.getBooleanExtra("com.valmelia.maknin.algerie.extra.AUTOPLAY", false)) {
                        final PendingIntent pintent = intent.getParcelableExtra("com.valmelia.maknin.algerie.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                pintent.send();
                            }
                            catch (PendingIntent.CanceledException ignore){}
                        }
                    }

                    // The downloader receiver removes a pending key when it lowers the count, so a
                    // key still pending here has not been counted down yet; removing it before the
                    // decrement keeps it from being counted twice.
                    boolean ensureCount = isPending(fromUri);

                    if (ensureCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, path);
                    }
                }
                return;
            }

            if ("com.valmelia.maknin.algerie.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valmelia.maknin.algerie.extra.KEY");
                // A key that is no longer pending was already counted down, so nothing else
                // happens and nothing is broadcast.
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.valmelia.maknin.algerie.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valmelia.maknin.algerie.extra.KEY");
                // Same handling as CANCELLED; no error broadcast is sent for a failed update.
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    //--------------------------------------------------------------------------------------------
    // -                                      Local Broadcast                                   -
    //--------------------------------------------------------------------------------------------

    private void broadcastDownloading(final String fromUri, final String toPath) {
        // Tells local listeners a download for this cache began, with the downloader's source and
        // target.
        final Intent intent = new Intent();
        intent.setAction("com.valmelia.maknin.algerie.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmelia.maknin.algerie.extra.FROM_URI", fromUri);
        intent.putExtra("com.valmelia.maknin.algerie.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        // Sent for a finished download of this cache or another one, after the updater reports it
        // saved.
        final Intent intent = new Intent();
        intent.setAction("com.valmelia.maknin.algerie.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmelia.maknin.algerie.extra.FROM_URI", fromUri);
        intent.putExtra("com.valmelia.maknin.algerie.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        // Sent only once a load or a merge has actually changed the current map.
        final Intent intent = new Intent();
        intent.setAction("com.valmelia.maknin.algerie.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmelia.maknin.algerie.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.valmelia.maknin.algerie.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmelia.maknin.algerie.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.valmelia.maknin.algerie.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmelia.maknin.algerie.extra.FROM_URI", fromUri);
        intent.putExtra("com.valmelia.maknin.algerie.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures that come with no details.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.valmelia.maknin.algerie.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmelia.maknin.algerie.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader's ERROR path, which puts its message under FILE, this carries the text
     * under ERROR_MESSAGE and the item key under FILE.
     */
    final void broadcastErrorMessage(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.valmelia.maknin.algerie.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmelia.maknin.algerie.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.valmelia.maknin.algerie.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver receivers, so listeners can tell which cache file was
     * affected only from its name.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.valmelia.maknin.algerie.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmelia.maknin.algerie.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    //--------------------------------------------------------------------------------------------
    // -                                      Overrides                                         -
    //--------------------------------------------------------------------------------------------

    @Override public IBinder onBind(final Intent intent) {
        // Return the interface
        return new LocalBinder<AudioCacheService>(this);
    }


    /**
     * Sets up the broadcast manager, the notification channel, the current map's listener and the
     * four receivers; the broadcast manager comes first because the status callback and every
     * receiver send through it.
     */
    @Override public void onCreate() {
        super.onCreate();

        // Get local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the id "audio_cache" must match the one in
        // getNotificationBuilder, or download notifications have no channel on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                        channelName,
                                                                        NotificationManager.IMPORTANCE_LOW);
            // Hidden from the lock screen, with no badge, light or vibration, so frequent progress
            // updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map already in place; a null or EMPTY map is replaced by a fresh one of default
        // size.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(cacheDefaultSize, deleteListener);
        }

        // Attached here, after localBroadcastManager is set, since the callback sends through it.
        currentMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {

            // Accepts all five downloader actions, including intents that carry the DEFAULT
            // category.
            final IntentFilter intentFilter =
                new IntentFilter("com.valmelia.maknin.algerie.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valmelia.maknin.algerie.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.valmelia.maknin.algerie.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.valmelia.maknin.algerie.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valmelia.maknin.algerie.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {

            final IntentFilter intentFilter =
                new IntentFilter("com.valmelia.maknin.algerie.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.valmelia.maknin.algerie.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.valmelia.maknin.algerie.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering resets the name so no save is treated as in progress.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {

            final IntentFilter intentFilter =
                new IntentFilter("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise resets the name so no load is treated as in progress.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {

            final IntentFilter intentFilter =
                new IntentFilter("com.valmelia.maknin.algerie.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.valmelia.maknin.algerie.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.valmelia.maknin.algerie.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }


    /**
     * Unregisters the receivers first so no reply is handled during teardown, then saves the
     * current map if it changed, and finally detaches the listeners so the map, which may still
     * sit in the static table, stops calling into this service.
     */
    @Override public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts the saver for currentFile; its SAVED reply will not reach this instance because
        // the saver receiver is already unregistered.
        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }


    @Override public void onLowMemory() {
        super.onLowMemory();
    }


    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to currentFile
     * without a filename, DOWNLOAD and DELETE act on the current map, and START and SET_ITEM only
     * keep the service started; START_NOT_STICKY keeps the system from recreating the service
     * after it is killed unless intents are still pending.
     */
    @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {

        final String action = intent.getAction();
        if (action.equals("com.valmelia.maknin.algerie.AudioCache.action.START")) {
        }

        else if (action.equals("com.valmelia.maknin.algerie.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FILENAME");

            if (((filename == null) || (filename.length() == 0)) &&
                (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED the save is skipped when nothing was stamped after the last
            // completed save.
            if (intent.getBooleanExtra("com.valmelia.maknin.algerie.extra.ONLY_IF_CHANGED", false)) {
                if (hasChangedSinceSave()) {
                    // When both the extra and currentFile are empty, startSaver receives an empty
                    // name and does nothing.
                    saveCache(filename);
                }
            }
            else {
                saveCache(filename);
            }
        }

        else if (action.equals("com.valmelia.maknin.algerie.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FILENAME");

            if (((filename == null) || (filename.length() == 0)) &&
                (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // loadCache ignores an empty name and a file whose load is already awaited.
            loadCache(filename);
        }

        else if (action.equals("com.valmelia.maknin.algerie.AudioCache.action.SET_ITEM")) {
        }

        else if (action.equals("com.valmelia.maknin.algerie.AudioCache.action.DOWNLOAD")) {
            // The extras map directly onto download(); its result is not reported back to the
            // sender.
            final String fromUri = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.valmelia.maknin.algerie.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.valmelia.maknin.algerie.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.valmelia.maknin.algerie.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        }

        else if (action.equals("com.valmelia.maknin.algerie.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override public boolean onUnbind(final Intent intent) {
        return true;
    }


    //--------------------------------------------------------------------------------------------
    // -                                    Private Methods                                     -
    //--------------------------------------------------------------------------------------------

    public static void registerMap(final String audioCacheFile, final AudioCacheMap map) {
        // Stores the map for a cache file or, for a null map, removes the entry; a null or empty
        // name is ignored, and the table is created on first use.
        if ((audioCacheFile != null) && (audioCacheFile.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(audioCacheFile, map);
                }
                else {
                    cacheMaps.remove(audioCacheFile);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unregistered name, or before any map has been
     * registered.
     */
    public static AudioCacheMap findMap(final String audioCacheFile) {
        AudioCacheMap cacheMap = null;
        if ((audioCacheFile != null) && (audioCacheFile.length() > 0) && (cacheMaps != null)) {
            cacheMap = cacheMaps.get(audioCacheFile);
        }
        return cacheMap;
    }

    /**
     * Reads the flag markNotFound writes; false for an empty name or one never marked.
     */
    static boolean isNotFound(final Context context, final String audioCacheFile) {
        boolean notFound = false;

        if (audioCacheFile.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + audioCacheFile, false);
            }
        }

        return notFound;
    }

    /**
     * apply writes the flag asynchronously; nothing in this class clears it again.
     */
    private static void markNotFound(final Context context, final String audioCacheFile) {
        if ((audioCacheFile != null) && (audioCacheFile.length() > 0)) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + audioCacheFile, true);
                    edit.apply();
                }
            }
        }
    }


    /**
     * Strict comparison, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Saves the current map under currentFile; startSaver does nothing when currentFile is empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * The builder is built once and reused, so content text and progress from one update carry
     * over to the next unless overwritten; download() resets the text to empty.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Bound to the "audio_cache" channel from onCreate and marked ongoing and alert-once, so
     * progress updates refresh without sound or a new alert.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a key added by both download() and the DOWNLOADING reply is
     * held once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false when the set is null, which it is whenever nothing is pending, or when the key
     * is null.
     */
    final boolean isPending(final String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }


    //--------------------------------------------------------------------------------------------
    // -                                   Package Methods                                      -
    //--------------------------------------------------------------------------------------------

    /**
     * Start the loader service for the given audio cache file.
     */
    void loadCache(String audioCacheFile) {
        // Skips a null or empty name and a file whose load is already awaited; the name goes into
        // loadingFile before the loader starts so the reply can be matched.
        if ((audioCacheFile != null) && (audioCacheFile.length() > 0) && !audioCacheFile.equals(loadingFile)) {

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.valmelia.maknin.algerie.extra.FILENAME", audioCacheFile);
            loadingFile = audioCacheFile ;
            startService(loaderIntent);

            if (audioCacheFile.equals(queuedLoad)) {
                queuedLoad = "";
            }
        }
    }

    /**
     * Always saves the current map, under whatever name is given.
     */
    void saveCache(String audioCacheFile) {
        startSaver(audioCacheFile, currentMap);
    }

    /** Load the map from the audioCacheFile if the map has not been initialized. */
    void switchCache(String audioCacheFile, boolean merge) {
        // With no map registered under the name, a fresh empty map is installed, registered and
        // filled by starting the loader; otherwise the registered map takes over the listeners
        // and, when merge is true, absorbs the previous map. currentFile changes in both cases,
        // after the map.
        final AudioCacheMap map = findMap(audioCacheFile);
        if (map == null) {
            currentMap = new AudioCacheMap(cacheDefaultSize, deleteListener);
            currentMap.statusListener = statusCallback;
            registerMap(audioCacheFile, currentMap);

            // Started only if no load of this name is already awaited.
            loadCache(audioCacheFile);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;

            if (merge && (currentMap != null) && (map != currentMap)) {
                map.merge(currentMap);
            }

            currentMap = map;
        }

        AudioCacheService.this.currentFile = audioCacheFile;
    }


    private void startSaver(final String filename, final AudioCacheMap theMap) {
        // A null or empty name or a null map means nothing is saved and savingFile is left as it
        // was.
        if ((filename != null) && (filename.length() > 0) && (theMap != null)) {

            // If the current audio cache file is already saving, return without doing anything.
            if (filename.equals(savingFile)) {
                // A second request for the file already being saved is dropped rather than queued;
                // savingFile is cleared only when the saver replies.
                return;
            }

            final Intent intent = new Intent(this, AudioCacheSaver.class);

            // Registering before the saver starts makes findMap return this map for that name
            // while the save is under way.
            AudioCacheService.registerMap(filename, theMap);
            intent.putExtra("com.valmelia.maknin.algerie.extra.FILENAME", filename);

            AudioCacheService.this.savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }


    private void showForegroundNotification(Notification notification) {
        // Each call raises activeDownloads, matched by one decrement when the download's terminal
        // reply arrives; startForeground reuses the same id, so several downloads share one
        // notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Download
     */
    public boolean download(final String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        // A key already pending returns true at once without sending a second request.
        if (isPending(fromUri)) {
            return true;
        }

        boolean success = false;

        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Unless overwrite is set, an item whose file still exists is marked READY and
            // reported as already cached; if the map lists it but the file is gone, it is
            // downloaded again.
            if (!overwrite && currentMap.isItemCached(fromUri)) {
                final String toPath = currentMap.getItemFilePath(fromUri);
                if (new File(toPath).exists()) {
                    currentMap.setItemState(fromUri, CacheItem.ItemState.READY);
                    broadcastAlreadyCached(fromUri, toPath);
                    success = true;
                }
            }
            // Without a network connection nothing is started, and false is returned unless the
            // item was already cached.
            if (!success && NetworkChecker.isConnected()) {
                currentMap.setItemState(fromUri, CacheItem.ItemState.QUEUED);
                // Creates the cache directory before the downloader is asked to write into it.
                new File(currentMap.getDirectory()).mkdirs();

                // The target path is created and stored on the item first, and the request reads
                // it back from the map.
                final String toPath = currentMap.createItemFilePath(fromUri);
                currentMap.setItemPath(fromUri, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.valmelia.maknin.algerie.extra.FROM_URI", fromUri);
                intent.putExtra("com.valmelia.maknin.algerie.extra.TO_PATH", currentMap.getItemFilePath(fromUri));
                intent.putExtra("com.valmelia.maknin.algerie.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valmelia.maknin.algerie.extra.AUTOPLAY", autoplay);
                // Lets replies be matched to this cache even after switchCache has changed
                // currentFile.
                intent.putExtra("com.valmelia.maknin.algerie.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.valmelia.maknin.algerie.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.valmelia.maknin.algerie.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives false here; the caller's overwrite flag only
                // decided above whether an existing cached file was skipped.
                intent.putExtra("com.valmelia.maknin.algerie.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.valmelia.maknin.algerie.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Shown only when a download starts, since only the downloader's broadcasts
                // lower activeDownloads again.
                showForegroundNotification(getNotificationBuilder()
                                           .setContentText("")
                                           .build());
                // The pending key is recorded after the request is sent; the DOWNLOADING reply
                // records it too.
                startService(intent);
                addPendingDownload(fromUri);
                success = true;
            }
        }
        return success;
    }

    private void broadcastAlreadyCached(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        // Sent instead of any download broadcast when the existing cached file is reused.
        intent.setAction("com.valmelia.maknin.algerie.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmelia.maknin.algerie.extra.FROM_URI", fromUri);
        intent.putExtra("com.valmelia.maknin.algerie.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    //--------------------------------------------------------------------------------------------
    // -                                      Public Methods                                    -
    //--------------------------------------------------------------------------------------------

    private StatusListener statusListener;

    public String getCacheDirectory() {
        // Empty when there is no map, as after onDestroy.
        return ((currentMap != null) ? currentMap.getDirectory() : "");
    }

    public boolean queueDownload(final String fromUri) {
        // Download without overwrite or autoplay; returns the same result as download().
        return download(fromUri, false, false, null);
    }

    public void setItemKeep(String fromUri, boolean keep) {
        if (currentMap != null) {
            currentMap.setItemKeep(fromUri, keep);
        }
    }

    /**
     * Keeps where the player resumes a cached track; the player reads it from the item. Only an
     * item already in the map takes it, and a change is saved with the map.
     */
    public void setResumePosition(final String uri, final int ms) {
        // Only a true result from the map counts as a change; a false result leaves the change
        // time, and so the next save decision, untouched.
        if ((currentMap != null) && currentMap.setItemResumePosition(uri, ms)) {
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Requires a network connection and a cached item. It returns true as soon as the delete has
     * been started, even for an item with no stored path, so the real outcome arrives later as a
     * DELETED or ERROR broadcast.
     */
    public boolean deleteItem(final String fromUri) {
        boolean success = false;

        if ((currentMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (NetworkChecker.isConnected()) {
                if (currentMap.isItemCached(fromUri)) {
                    final String filepath = currentMap.getItemFilePath(fromUri);
                    if ((filepath != null) && (filepath.length() > 0)) {

                        final File file = new File(filepath);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(final boolean success) {
                                    // On success the keep flag is cleared and the item goes back
                                    // to READY, so its entry stays in the map without a file.
                                    if (success) {
                                        currentMap.setItemKeep(fromUri, false);
                                        currentMap.setItemState(fromUri, CacheItem.ItemState.READY);
                                        broadcastDeleted(fromUri, filepath);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filepath));
                                    }
                                }
                            }).execute(new String[]{filepath});
                        }
                        else {
                            // A file that is already gone is reset the same way, but no DELETED
                            // broadcast is sent.
                            currentMap.setItemKeep(fromUri, false);
                            currentMap.setItemState(fromUri, CacheItem.ItemState.READY);
                        }
                    }
                    success = true;
                }
            }
        }

        return success;
    }


    //--------------------------------------------------------------------------------------------
    // -                                           Items                                        -
    //--------------------------------------------------------------------------------------------

    public static int defaultCacheSize() {
        // Same value as cacheDefaultSize, for callers outside the package.
        return cacheDefaultSize;
    }


    public void setItemProgress(final String fromUri, final int progress) {
        // Ignored when there is no map; the setters below behave the same way.
        if (currentMap != null) {
            currentMap.setItemProgress(fromUri, progress);
        }
    }

    public void setItemProgressState(final String fromUri, final int progress, final CacheItem.ItemState state) {
        if (currentMap != null) {
            currentMap.setItemProgressState(fromUri, progress, state);
        }
    }

    public void setItemState(final String fromUri, final CacheItem.ItemState state) {
        if (currentMap != null) {
            currentMap.setItemState(fromUri, state);
        }
    }

    public CacheItem getItem(final String fromUri) {
        if (currentMap != null) {
            // Returns CacheItem.empty() instead of null when there is no map.
            return currentMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(final String fromUri) {
        // False when there is no map, as after onDestroy.
        if (currentMap != null) {
            return currentMap.hasItem(fromUri);
        }
        return false;
    }

    /** Determines if the item is cached. */
    public boolean isItemCached(final String fromUri) {
        if (currentMap != null) {
            return currentMap.isItemCached(fromUri);
        }
        return false;
    }

    public String getItemFilePath(final String fromUri) {
        if (currentMap != null) {
            // Empty string when there is no map.
            return currentMap.getItemFilePath(fromUri);
        }
        return "";
    }

    public String getItemFileName (final String fromUri) {
        if (currentMap != null) {
            // Empty string when there is no map, like getItemFilePath.
            return currentMap.getItemFileName(fromUri);
        }
        return "";
    }
}
