/*
 * Loads an audio cache map from a named file on the IntentService worker thread, registers it with
 * AudioCacheService, and reports the outcome as a local broadcast: LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR. A cancel action, caught in onStartCommand on the main thread, and
 * service destruction both cancel the task held in cacheTask, which the load receives. Result
 * broadcasts copy the request's extras so receivers can match a reply to its request.
 */
package com.valmelia.maknin.algerie;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because the worker thread writes it and the main thread cancels it.
	 */
	private volatile Cancellable cacheTask;
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
    	// Cleared after cancelling; the running load keeps its own reference, as the existing
    	// comment below notes.
    	if (cacheTask != null) {
			cacheTask.cancel();
			cacheTask = null;
    	}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
            int startId) {
    	// The cancel intent is still queued, and onHandleIntent later broadcasts ERROR for it
    	// unless it carries a filename extra.
    	if (intent != null) {
			String action = intent.getAction();
			if (action != null && 
				action.equals("com.valmelia.maknin.algerie.AudioCacheLoader.action.CANCEL")) {
				if (cacheTask != null) {
					cacheTask.cancel();
				}
				stopSelf();
			}
    	}
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(
			"com.valmelia.maknin.algerie.extra.FILENAME");
		// A null or empty filename is reported as ERROR, carrying the request's extras, before any
		// map is created.
		if (filename == null || filename.length() <= 0) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.ERROR");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null && intent.getExtras() != null) {
				broadcast.putExtras(intent.getExtras());
			} 
			broadcaster.sendBroadcast(broadcast);
			return;			
		}
		try {
			AudioCacheMap cacheMap = null;
			// A new flag for each request, so the cancel from an earlier request does not carry
			// over to this one. The load reads it through a local, since onDestroy clears the field.
			final Cancellable task = new CancelFlag();
			cacheTask = task;

			// The map is sized by AudioCacheService.defaultCacheSize() and is discarded if the
			// load is cancelled.
			cacheMap =
				new AudioCacheMap(
					AudioCacheService.defaultCacheSize(), null);
			cacheMap.load(this, filename, task);
			// A cancelled load is never registered; this broadcast also adds the filename in case
			// the request extras lacked it.
			if (task.isCancelled()) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.CANCELLED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcast.putExtras(intent.getExtras());
				} 
				broadcast.putExtra("com.valmelia.maknin.algerie.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
			AudioCacheService.registerMap(filename, cacheMap);
			Intent broadcast = new Intent();
			broadcast.setAction("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcast.putExtras(intent.getExtras());
			} 
			broadcaster.sendBroadcast(broadcast);
		} catch (final FileNotFoundException e) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcast.putExtras(intent.getExtras());
			} 
			broadcaster.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			Intent broadcast = new Intent();
			broadcast.setAction("com.valmelia.maknin.algerie.AudioCacheLoader.broadcast.ERROR");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				broadcast.putExtras(intent.getExtras());
			} 
			broadcaster.sendBroadcast(broadcast);
		}
	}
}
