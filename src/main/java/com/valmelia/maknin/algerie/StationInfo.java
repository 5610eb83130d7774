package com.valmelia.maknin.algerie;

/**
 * Status of a SHOUTcast station, as its /7.html page reports it:
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A status of 0 means the station has no source connected.
 */
public class StationInfo
{
    /**
     * All counts are zero, status 0 and the title is empty.
     */
    private static final StationInfo EMPTY = new StationInfo();
    
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";
    
    /**
     * The one shared instance that stands for "no station info". Callers compare by reference.
     */
    public static StationInfo empty()
    {
        return EMPTY;
    }
    
    /**
     * Parses the comma-separated status line. The song title is the rest of the line after the
     * sixth comma, so it may contain commas itself. Returns null when the line has fewer than
     * seven fields or a count is not a number.
     */
    static StationInfo parse(String line)
    {
        // The limit of 7 leaves any further commas inside the title, so "12,1,30,100,9,128,Song,
        // Part 2" gives the title "Song, Part 2". Trimming first keeps a trailing line break out
        // of the title. An empty line gives one field and so null.
        String[] fields = line.trim().split(",", 7);
        
        if (fields.length < 7)
        {
            return null;
        }
        
        StationInfo info = new StationInfo();
        
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The line's field order differs from the field declarations: status is the second
            // field, not the first.
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        
        // The title field is never null here. It may be empty, as getSongTitle promises.
        info.songTitle = fields[6].trim();
        
        return info;
    }
    
    /**
     * The title of the song now playing, empty when the station gives none.
     */
    public String getSongTitle()
    {
        return songTitle;
    }
}
