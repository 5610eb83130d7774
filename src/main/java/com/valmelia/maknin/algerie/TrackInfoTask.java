package com.valmelia.maknin.algerie;

import android.os.AsyncTask;

/**
 * Common base of the track info lookups. The work runs in the background and each main-thread
 * step is handed to the callbacks. After cancel(true) only onCancelled is reported.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    /**
     * Only Result varies between lookups. The callbacks' Params and Progress are fixed to
     * AudioItem and Void.
     */
    private final TaskCallbacks<AudioItem, Void, Result> callbacks;
    
    protected TrackInfoTask(TaskCallbacks<AudioItem, Void, Result> callbacks)
    {
        this.callbacks = callbacks;
    }
    
    @Override
    protected void onPreExecute()
    {
        callbacks.onPreExecute();
    }
    
    @Override
    protected void onCancelled()
    {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so a screen
        // gets exactly one of the two.
        callbacks.onCancelled();
    }
    
    @Override
    protected void onPostExecute(Result result)
    {
        callbacks.onPostExecute(result);
    }
}
