/*
 * Plays the tracks of one playlist with a single reused MediaPlayer, driven by start intents for
 * play, pause, stop, previous and next. A PLAY naming a playlist the service does not hold is
 * parked and the list's load PendingIntent fired; the playlist manager later hands lists in
 * through the static notifiers, which post to the main thread. startTrack resets the player,
 * chooses an asset, a cached copy or the remote uri, and prepares asynchronously; onPrepared seeks
 * and starts unless a pause came meanwhile, and onCompletion advances through the playlist. Every
 * state change is mirrored into the playlist and sent as a local broadcast, and a cached copy's
 * position is written back to the cache map on pause, release and completion.
 */
package com.valmelia.maknin.algerie;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: packaged assets from the playlist's
 * folder, the cached copy of a remote track when the audio cache holds one, else the remote URI,
 * streamed. Every change is reported by local broadcast; a notification keeps the service in
 * the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State
    {
        Preparing, Playing, Paused, Stopped
    }
    
    /**
     * onStartCommand matches these exactly; callers obtain them through the getAction methods to
     * build their start intents.
     */
    private static final String ACTION_PLAY = "com.valmelia.maknin.algerie.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.valmelia.maknin.algerie.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.valmelia.maknin.algerie.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.valmelia.maknin.algerie.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.valmelia.maknin.algerie.audio.action.NEXT";
    
    /**
     * All broadcasts go out through newBroadcast with CATEGORY_DEFAULT, so receivers' filters must
     * accept that category.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.valmelia.maknin.algerie.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.valmelia.maknin.algerie.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.valmelia.maknin.algerie.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.valmelia.maknin.algerie.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.valmelia.maknin.algerie.broadcast.ERROR";
    
    private static final String EXTRA_TRACK_INDEX = "com.valmelia.maknin.algerie.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.valmelia.maknin.algerie.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.valmelia.maknin.algerie.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.valmelia.maknin.algerie.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.valmelia.maknin.algerie.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.valmelia.maknin.algerie.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.valmelia.maknin.algerie.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.valmelia.maknin.algerie.extra.ERROR_MESSAGE";
    
    /**
     * The cache is consulted only when AudioCacheService has a map registered under this name;
     * without one every remote track is streamed.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * showNotification always posts under this id, so each call replaces the previous
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;
    
    /** The running instance, for the static notifiers that the playlist manager calls. */
    private static volatile AudioService runningInstance;
    
    /** Where the next track starts when resuming is set. */
    public int resumePosition;
    /**
     * One-shot: startTrack reads it and clears it, so only the next track that starts uses
     * resumePosition.
     */
    private boolean resuming;
    
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Kept from the last PLAY that carried the extra and echoed in every state broadcast.
     */
    private int playerType;
    
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next reset; the player's duration, position and seek are
     * used only while it is set, because MediaPlayer rejects them before preparation.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Carried from startTrack to onPrepared, where the seek happens once the player allows it.
     */
    private int startPosition;
    private AudioItem currentItem;
    /** The cache map holding the copy being played, null when the track is not played from the cache. */
    private AudioCacheMap playingCacheMap;
    
    /** A PLAY for a playlist not held yet waits here until that list is handed over. */
    private String pendingPlaylistId;
    /**
     * -1 while no request waits.
     */
    private int pendingTrackIndex = -1;
    
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Bound to the main looper so handOver's posts run on the same thread as onStartCommand
        // and the player callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // From Android O a notification needs an existing channel before startForeground can use
        // it; IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        
        runningInstance = this;
    }
    
    @Override
    public void onDestroy()
    {
        // Cleared only when still pointing at this instance, so a newer instance that already
        // registered itself is not lost.
        if (runningInstance == this)
        {
            runningInstance = null;
        }
        
        if (player != null)
        {
            // releaseTrack runs before release so a cached copy's position is saved while the
            // player can still report it.
            releaseTrack();
            player.release();
            player = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioService>(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The system may pass a null intent; a null or unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        
        if (ACTION_PLAY.equals(action))
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            
            // A different playlist id defers playback until that list arrives; a matching or
            // absent id plays from the held list, and play returns at once when none is held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            }
            else
            {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null)
            {
                moveTo(playlist.previous());
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null)
            {
                moveTo(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        
        // START_NOT_STICKY: a killed service is not recreated, so a parked request is lost with
        // it.
        return START_NOT_STICKY;
    }
    
    public static void notifyPlaylistLoaded(Playlist loaded)
    {
        handOver(loaded);
    }
    
    public static void notifyPlaylistExpanded(Playlist expanded)
    {
        handOver(expanded);
    }
    
    /** The playlist manager calls the notifiers on its worker thread; the list is taken on the main thread. */
    private static void handOver(final Playlist list)
    {
        // Read once, so the same instance is checked and used.
        final AudioService service = runningInstance;
        
        if (service != null && list != null)
        {
            service.handler.post(new Runnable()
            {
                public void run()
                {
                    service.playPendingTrack(list);
                }
            });
        }
    }
    
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent)
    {
        // A later PLAY overwrites these, so only the newest request waits.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        
        // Without a load intent the request just waits for a hand-over that arrives by other
        // means.
        if (loadIntent != null)
        {
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // Cleared so a later hand-over of that list does not start a request that already
                // failed.
                pendingPlaylistId = null;
                pendingTrackIndex = -1;
                broadcastError();
            }
        }
    }
    
    /** Plays the waiting track once its list arrives with tracks (an expand may hand over an empty shell first). */
    private void playPendingTrack(Playlist list)
    {
        // For example a pending id "news" plays only when a list with id "news" arrives holding at
        // least one track; lists with other ids, or an empty one, leave the request waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(list.id) && list.size() > 0)
        {
            // Copied before the pending fields are cleared, since play needs it.
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(list);
            play(index);
        }
    }
    
    public String getActionPlay()
    {
        return ACTION_PLAY;
    }
    
    public String getActionPause()
    {
        return ACTION_PAUSE;
    }
    
    public String getActionStop()
    {
        return ACTION_STOP;
    }
    
    public String getActionPrevious()
    {
        return ACTION_PREVIOUS;
    }
    
    public String getActionNext()
    {
        return ACTION_NEXT;
    }
    
    public Playlist getPlaylist()
    {
        return playlist;
    }
    
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }
    
    /** When set, the next track that starts begins at resumePosition. */
    public void setResuming(boolean resuming)
    {
        this.resuming = resuming;
    }
    
    public State getState()
    {
        return state;
    }
    
    public boolean isPrepared()
    {
        return prepared;
    }
    
    public boolean isPlaying()
    {
        return state == State.Playing;
    }
    
    public boolean isPaused()
    {
        return state == State.Paused;
    }
    
    public boolean isStopped()
    {
        return state == State.Stopped;
    }
    
    /** True while the loaded track comes from its remote URI rather than assets or the cache. */
    public boolean isStreaming()
    {
        return streaming;
    }
    
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }
    
    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }
    
    public void seekTo(int msec)
    {
        if (prepared)
        {
            player.seekTo(msec);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, msec);
            broadcastManager.sendBroadcast(broadcast);
        }
    }
    
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }
    
    public String getNowPlayingText()
    {
        if (currentItem == null)
        {
            return getString(R.string.no_track);
        }
        // An item with an empty title is shown by its uri.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }
    
    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }
    
    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }
    
    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
    
    /** Plays the track at index (the list's current track when index is not valid), or resumes it when paused on it. */
    private void play(int index)
    {
        if (playlist == null)
        {
            return;
        }
        
        if (!playlist.isValidIndex(index))
        {
            // For example index -1 with current index 3 valid plays track 3; when the current
            // index is not valid either, track 0 is tried.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        
        AudioItem item = playlist.getItem(index);
        
        if (item == null)
        {
            return;
        }
        
        // Paused on the same item, it resumes instead of reloading, which keeps the player's
        // position.
        if (state == State.Paused && AudioItem.isSame(item, currentItem))
        {
            playlist.setCurrentIndex(index);
            resume();
        }
        else
        {
            startTrack(index);
        }
    }
    
    private void resume()
    {
        if (prepared)
        {
            player.start();
            setState(State.Playing);
        }
        else
        {
            // Paused while preparing: onPrepared starts it.
            setState(State.Preparing);
        }
        showNotification();
    }
    
    private void pause()
    {
        if (state == State.Playing)
        {
            player.pause();
            // Saving at pause lets a cached copy resume here even if the service is killed before
            // the track is released.
            storeCachePosition(player.getCurrentPosition());
        }
        
        // A pause during Preparing also sets Paused, so onPrepared sees it and does not start
        // playback.
        if (state == State.Playing || state == State.Preparing)
        {
            setState(State.Paused);
            // DETACH leaves the notification showing while the service stops being a foreground
            // service.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
    }
    
    private void stop()
    {
        releaseTrack();
        setState(State.Stopped);
        // REMOVE also takes the notification down.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }
    
    /** Starts the track at index, or stops when the playlist has none (-1). */
    private void moveTo(int index)
    {
        if (index == -1)
        {
            stop();
        }
        else
        {
            startTrack(index);
        }
    }
    
    private void startTrack(int index)
    {
        // With resuming set and resumePosition 42000 the track starts at 42 s; otherwise from 0,
        // unless a cached copy overrides it below.
        int start = resuming ? resumePosition : 0;
        resuming = false;
        
        // Must run before currentItem is replaced, since storing the old cached copy's position
        // uses currentItem's uri and playingCacheMap.
        releaseTrack();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Compared against the previous item, so restarting the same track sends no TRACK_CHANGED.
        boolean trackChanged = !AudioItem.isSame(item, currentItem);
        currentItem = item;
        
        // One player is created lazily and reused for every track; releaseTrack resets it between
        // tracks.
        if (player == null)
        {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // With folder "songs" and uri "a.mp3" the asset opened is "songs/a.mp3"; an empty
                // folder uses the uri alone.
                String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
                // The descriptor is closed when the block ends; the player does not need it once
                // setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(path))
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else
            {
                AudioCacheMap map = AudioCacheService.findMap(AUDIO_CACHE_FILE);
                // Only a kept item with a path counts, and the file is still checked on disk
                // because it may have been deleted outside the map.
                String cachedPath = map != null && map.isItemCached(item.uri) ? map.getItemFilePath(item.uri) : null;
                
                if (cachedPath != null && new File(cachedPath).exists())
                {
                    player.setDataSource(cachedPath);
                    playingCacheMap = map;
                    // A cached copy starts at its stored position, replacing any resumePosition
                    // taken above; 0 starts from the beginning.
                    start = map.getItem(item.uri).resumePosition;
                }
                else
                {
                    player.setDataSource(item.uri);
                    // Only http and https uris count as streaming.
                    streaming = item.isRemote();
                }
            }
            // Preparation is asynchronous; onPrepared or onError follows.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // fail stops and reports the error, so neither Preparing nor the track broadcasts are
            // sent for this attempt.
            fail();
            return;
        }
        
        startPosition = start;
        setState(State.Preparing);
        
        if (trackChanged)
        {
            Intent broadcast = newBroadcast(BROADCAST_TRACK_CHANGED);
            broadcast.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(broadcast);
        }
        
        Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(broadcast);
        
        showNotification();
    }
    
    /** Unloads the current track, keeping the position of a cached copy for next time. */
    private void releaseTrack()
    {
        if (player != null)
        {
            if (prepared)
            {
                storeCachePosition(player.getCurrentPosition());
            }
            // reset returns the player to its idle state, the only state that accepts a new data
            // source.
            player.reset();
        }
        prepared = false;
        streaming = false;
        playingCacheMap = null;
    }
    
    private void storeCachePosition(int msec)
    {
        if (playingCacheMap != null)
        {
            // currentItem is always set when playingCacheMap is, since startTrack sets both for
            // the same track.
            playingCacheMap.setItemResumePosition(currentItem.uri, msec);
        }
    }
    
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        
        // A start of 0 needs no seek.
        if (startPosition > 0)
        {
            mp.seekTo(startPosition);
        }
        
        // A pause that came while preparing keeps it paused.
        if (state == State.Preparing)
        {
            mp.start();
            setState(State.Playing);
        }
    }
    
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // A cached track heard to the end starts from the beginning next time.
        storeCachePosition(0);
        // Cleared so the releaseTrack inside the next startTrack or stop does not overwrite the
        // stored 0 with the end position.
        playingCacheMap = null;
        
        // A -1 from the playlist, or no playlist, stops playback.
        moveTo(playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1);
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }
    
    private void fail()
    {
        // The player is in its error state, where it has no position to keep.
        prepared = false;
        stop();
        broadcastError();
    }
    
    private void broadcastError()
    {
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_playback_error));
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void setState(State newState)
    {
        state = newState;
        
        if (playlist != null)
        {
            // Mirrored into the playlist so its holders see the player's state without asking the
            // service.
            playlist.state = newState;
        }
        
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private Intent newBroadcast(String action)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
    
    private void showNotification()
    {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .build();
        // Each call re-posts the notification with the current title and puts the service back in
        // the foreground.
        startForeground(NOTIFICATION_ID, notification);
    }
}
