package com.valmelia.maknin.algerie;

import android.media.MediaMetadataRetriever;

/**
 * Title, album, artist and year of a track, as its file tags them. A missing tag is null.
 */
public class TrackMetadata
{
    public String title;
    public String album;
    public String artist;
    public String year;
    
    /**
     * Reads the tags from a retriever whose data source is set. Without a year tag the year is
     * taken from the first four characters of the date tag (for example "20010101T000000.000Z").
     */
    static TrackMetadata from(MediaMetadataRetriever retriever)
    {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        
        // An empty year tag is treated like a missing one.
        if (metadata.year == null || metadata.year.length() == 0)
        {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // A date shorter than four characters leaves the year as it was read, null or empty.
            if (date != null && date.length() >= 4)
            {
                // For "20010101T000000.000Z" this gives "2001".
                metadata.year = date.substring(0, 4);
            }
        }
        
        return metadata;
    }
}
