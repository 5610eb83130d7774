package com.valmelia.maknin.algerie;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED, with AUDIO_CACHE_FILENAME, KEY and PATH: records in that file's map (the
 * registered one, else the one in the file, else a new one) that KEY is downloaded to PATH, and
 * saves it. Broadcasts SAVED, CANCELLED (the service was stopped meanwhile) or ERROR with the
 * request's extras, KEY and PATH among them.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.valmelia.maknin.algerie.";

    private volatile Cancellable updateTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification, R.string.audio_cache_saving);
    }

    @Override
    public void onDestroy() {
        Cancellable task = updateTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent for it.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        // A missing or empty extra gives ERROR without touching any map.
        if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0)
            && (path != null) && (path.length() > 0)) {
            Cancellable task = new CancelFlag();
            updateTask = task;
            try {
                // The registered map is preferred so the change lands in the map the service
                // already uses.
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        map.load(this, filename, task);
                    }
                    catch (FileNotFoundException e) {
                        // No file yet: the new map starts it.
                    }
                }
                if (!task.isCancelled()) {
                    // Registered even when just loaded, so later lookups find it. A cancelled load
                    // registers nothing.
                    AudioCacheService.registerMap(filename, map);
                    // Path and keep are set before the state, so a listener told DOWNLOADED finds
                    // the item cached.
                    map.setItemPath(key, path);
                    map.setItemKeep(key, true);
                    map.setItemState(key, CacheItem.ItemState.DOWNLOADED);
                    map.save(this, filename, task);
                }
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so a receiver can match the reply by KEY and PATH.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
