package com.valmelia.maknin.algerie;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a track from its URI (a remote file or a local path). A track that
 * cannot be read gives null.
 */
public class UriInfoTask extends TrackInfoTask<String, TrackMetadata>
{
    public UriInfoTask(TaskCallbacks<AudioItem, Void, TrackMetadata> callbacks)
    {
        super(callbacks);
    }
    
    @Override
    protected TrackMetadata doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        
        try
        {
            // The empty header map adds no request headers for a remote URI.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            // Cancellation is checked after setDataSource, which can take long on a remote file. A
            // cancelled task gives null.
            return isCancelled() ? null : TrackMetadata.from(retriever);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // release is declared to throw IOException. A failure there is logged and leaves the
            // result as it was.
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
