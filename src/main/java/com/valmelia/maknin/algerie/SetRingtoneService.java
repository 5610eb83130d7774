package com.valmelia.maknin.algerie;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied
 * into the matching public folder (Ringtones, Notifications or Alarms), added to the media store
 * with the matching flag and set as the default for its type. The result is broadcast locally as
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * IntentService handles one intent at a time on a worker thread, so blocking I/O in saveTrack
     * is allowed here.
     */
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.valmelia.maknin.algerie.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.valmelia.maknin.algerie.SetRingtoneService.AUDIO_FOLDER");
        // 1, 2 or 4, as RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        int type = intent.getIntExtra("com.valmelia.maknin.algerie.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        
        // Stays ERROR unless the track is saved and set as the default.
        String action = "com.valmelia.maknin.algerie.SetRingtoneService.ERROR";
        
        if (item != null)
        {
            try
            {
                Uri uri = saveTrack(item, folder, type);
                // Writing the default needs the WRITE_SETTINGS permission; without it this throws
                // SecurityException, broadcast as ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.valmelia.maknin.algerie.SetRingtoneService.RINGTONE_SET";
            }
            catch (IOException | IllegalArgumentException | SecurityException e)
            {
                // The media store refuses an entry it cannot type or place with one of the
                // runtime exceptions.
                e.printStackTrace();
            }
        }
        
        Intent broadcast = new Intent(action);
        // With a category set, only receivers whose filter lists CATEGORY_DEFAULT get the
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
    
    /**
     * Copies the track into the public folder of its type and adds it to the media store, flagged
     * for that type only. Returns the media store entry.
     */
    private Uri saveTrack(AudioItem item, String folder, int type) throws IOException
    {
        // Any type other than alarm or notification goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the track's URI, else its title.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0)
        {
            name = item.title;
        }
        // The text after the last dot: "bell.MP3" looks up "mp3"; a name without a dot looks up
        // the whole lowercased name.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // An unknown extension leaves the MIME type out of the entry.
        if (mimeType != null)
        {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Only the chosen type is flagged, so the track lists under that one kind of sound.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        
        ContentResolver resolver = getContentResolver();
        // Opened before the branches so the finally always closes it; a failed open throws before
        // any entry or file exists.
        InputStream in = openTrack(item, folder);
        Uri uri;
        
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Since Android 10 the media store places the file: the entry names its folder and
                // the track is written through the entry.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // insert gives null when the media store takes no entry; nothing is then written
                // and the null check below throws.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                {
                    // copy closes the entry's stream; a failed copy leaves the entry in the store.
                    copy(in, resolver.openOutputStream(uri));
                }
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored; a missing folder shows up as a
                // FileNotFoundException from the stream.
                dir.mkdirs();
                File file = new File(dir, name);
                // Written before insert so DATA names a complete file; a file of the same name is
                // overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        finally
        {
            // Closes the track source on every path, including a failed insert.
            in.close();
        }
        
        if (uri == null)
        {
            throw new IOException("The media store did not take " + name);
        }
        return uri;
    }
    
    /**
     * Opens the track from the assets (under its playlist folder, if any), from its URI over HTTP
     * when remote, or else from its local file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // With a folder the asset is read at "folder/uri"; otherwise at uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        
        if (item.isRemote())
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                // On any status but 200 the connection is released before failing.
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        
        Uri uri = Uri.parse(item.uri);
        // A URI with no scheme is a plain file path; any other goes through the content resolver.
        return uri.getScheme() == null ? new FileInputStream(item.uri) : getContentResolver().openInputStream(uri);
    }
    
    /**
     * Closes out but not in; the caller closes in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }
}
