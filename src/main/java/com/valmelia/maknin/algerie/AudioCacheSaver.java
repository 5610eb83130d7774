package com.valmelia.maknin.algerie;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that file, and broadcasts
 * SAVED, CANCELLED (the service was stopped meanwhile) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile Cancellable saveTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entered in onCreate, before the worker thread handles the intent, so the service is in
        // the foreground right after it is started.
        startForeground(this, R.id.audio_cache_save_notification, R.string.audio_cache_saving);
    }

    @Override
    public void onDestroy() {
        // onDestroy can come while onHandleIntent is still saving. The cancel makes save stop
        // between items and leave the old file whole.
        Cancellable task = saveTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valmelia.maknin.algerie.extra.FILENAME");
        // Only maps registered with AudioCacheService are saved. An unknown name gives ERROR and
        // leaves the file untouched.
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";
        if (map != null) {
            Cancellable task = new CancelFlag();
            saveTask = task;
            try {
                map.save(this, filename, task);
                // A cancelled save returns normally, so the flag tells CANCELLED from SAVED.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.valmelia.maknin.algerie.AudioCacheSaver.broadcast." + result);
        // Receivers' filters must list CATEGORY_DEFAULT to match these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valmelia.maknin.algerie.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Makes service a foreground service, as ContextCompat.startForegroundService requires, with
     * a quiet notification on the "audio_cache" channel, which AudioCacheService, the only
     * starter of the saver and the updater, creates in its onCreate.
     */
    static void startForeground(Service service, int id, int titleId) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(titleId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }
}
