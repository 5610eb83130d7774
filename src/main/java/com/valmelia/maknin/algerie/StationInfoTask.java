package com.valmelia.maknin.algerie;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks the SHOUTcast server of a live stream for its status page, scheme://host:port/7.html, and
 * gives the station info it holds. Gives null when the server does not answer with a status line.
 */
public class StationInfoTask extends TrackInfoTask<String, StationInfo>
{
    public StationInfoTask(TaskCallbacks<AudioItem, Void, StationInfo> callbacks)
    {
        super(callbacks);
    }
    
    @Override
    protected StationInfo doInBackground(String... params)
    {
        Uri stream = Uri.parse(params[0]);
        HttpURLConnection connection = null;
        
        try
        {
            // Only scheme, host and port are kept from the stream URL; its path and query are
            // dropped. A URL with no port gives -1, which URL reads as the scheme's default port.
            URL url = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // Each of connecting and reading gives up after 15 seconds with an IOException, which
            // ends in null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast v1 servers send the status page only to browsers. Other clients get the
            // stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            
            String page = readPage(connection.getInputStream());
            if (page == null)
            {
                return null;
            }
            
            // The page is either the bare status line or an HTML page with the line as its body,
            // where the song title is escaped (for example "&amp;" for "&").
            String lower = page.toLowerCase(Locale.US);
            // Matching on a Locale.US lower-case copy finds "<BODY>" as well, whatever the device
            // locale.
            int bodyStart = lower.indexOf("<body>");
            if (bodyStart >= 0)
            {
                int bodyEnd = lower.indexOf("</body>", bodyStart);
                // Adding 6 skips the "<body>" tag itself. Without a closing tag the rest of the
                // page is taken.
                page = Html.fromHtml(page.substring(bodyStart + 6, bodyEnd >= 0 ? bodyEnd : page.length())).toString();
            }
            
            return StationInfo.parse(page);
        }
        catch (IOException e)
        {
            // Timeouts, refused connections and unusable URLs all end here as null.
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (connection != null)
            {
                // Runs on every path, including the early returns for a bad response code or a
                // cancelled read.
                connection.disconnect();
            }
        }
    }
    
    /**
     * Reads the whole page as UTF-8, or gives null when the task is cancelled meanwhile. The
     * page is a single short line, so a stream that goes on past 64 KB is not a status page.
     */
    private String readPage(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        
        try
        {
            while ((count = in.read(buffer)) != -1)
            {
                // The size is checked before each write, so up to one more 4096-byte chunk past 64
                // KB may be held before giving up.
                if (isCancelled() || out.size() > 65536)
                {
                    return null;
                }
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            // Closes the stream on the early null return too.
            in.close();
        }
        
        return out.toString("UTF-8");
    }
}
