package com.valmelia.maknin.algerie;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track packaged in the assets. The task owns the descriptor it is
 * given and closes it when done. A track that cannot be read gives null.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata>
{
    public AssetInfoTask(TaskCallbacks<AudioItem, Void, TrackMetadata> callbacks)
    {
        super(callbacks);
    }
    
    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // A task cancelled while the source was being set gives null instead of metadata.
            return isCancelled() ? null : TrackMetadata.from(retriever);
        }
        catch (RuntimeException e)
        {
            // A track the retriever cannot read ends here with null.
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                // Runs whether reading succeeded or failed. An IOException from closing is only
                // printed, never passed on.
                retriever.release();
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
