package com.valmelia.maknin.algerie;

/**
 * Receives the main-thread steps of a TrackInfoTask, so a screen can follow a lookup without
 * subclassing the task.
 */
public interface TaskCallbacks<Params, Progress, Result>
{
    /**
     * Params and Progress appear in no method. TrackInfoTask fixes them to AudioItem and Void.
     */
    void onPreExecute();
    
    void onCancelled();
    
    void onPostExecute(Result result);
}
