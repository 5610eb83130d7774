/*
 * Drives the audio screen Audio251538 against a real AudioService under Robolectric, and checks
 * what the player state, the views and the foreground notification show. Each test starts from
 * openScreen. It clears shared state through a new Host, makes every media source report a
 * two-second length, binds the player and the cache service, then opens the screen. Every user
 * action or clock advance in the helpers is followed by host.runServices, so the service intents
 * the screen starts are handled before the assertions run. Timing rests on the shadow main
 * looper's fake clock, which moves forward through advance.
 */
package com.valmelia.maknin.algerie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The player screen driving AudioService; every asset track lasts two seconds. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created anew before each test; runServices reuses the services it has bound instead of
     * building new ones.
     */
    private Host host;
    private AudioService service;
    /**
     * Kept beside activity so a test can drive lifecycle steps such as stop and start.
     */
    private ActivityController<Audio251538> screen;
    private Audio251538 activity;

    @Before
    public void openScreen() throws Exception {
        host = new Host();
        // MediaInfo(2000, 0) gives every data source a 2000 ms duration and no preparation delay.
        // That is why the screen shows 0:02 and a track ends after two seconds of fake time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The bindings are registered before setup because the activity binds while it starts, and
        // the shadow application resolves only intents registered this way.
        service = host.bind("com.valmelia.maknin.algerie.audio.action.START", AudioService.class);
        host.bind("com.valmelia.maknin.algerie.AudioCache.action.START", AudioCacheService.class);
        screen = Robolectric.buildActivity(Audio251538.class).setup();
        activity = screen.get();
        // Handles the service intents the screen started while opening.
        host.runServices();
    }

    /**
     * Moves the fake main-looper clock ms forward, running the callbacks that fall due, such as
     * progress updates and track completion, then handles the service intents they produced.
     */
    private void advance(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.runServices();
    }

    /**
     * Clicks the child at index among the laid-out rows; that matches the track index while the
     * list is unscrolled.
     */
    private void tapTrack(int index) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(index).performClick();
        host.runServices();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runServices();
    }

    /**
     * Returns the text as a String so assertEquals can compare it with a literal.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappedTrackPlaysAndTheScreenShowsIt() throws Exception {
        tapTrack(1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Middle Tone", service.getCurrentItem().title);
        assertEquals("Middle Tone", text(R.id.track_title));
        // The two-second duration from openScreen, formatted as m:ss.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Middle Tone", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentTitle().toString());

        // At 1000 ms, before the 2000 ms end, the elapsed display reads 0:01.
        advance(1000);
        assertEquals("0:01", text(R.id.time_current));

        // The track ends and the next one of the list plays.
        advance(1100);
        // 1000 + 1100 = 2100 ms passes the 2000 ms length, so completion moves on to the following
        // track.
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void pauseShowsPausedBlinksTheTimeAndPlayResumes() throws Exception {
        tapTrack(0);
        advance(1000);
        click(R.id.pause);

        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Captured after the pause so the blink loop below can show the position no longer moves.
        int pausedAt = service.getCurrentPosition();
        assertTrue(pausedAt >= 1000);
        boolean seenHidden = false;
        boolean seenShown = false;
        // Twenty 100 ms steps cover two seconds of paused time, enough to catch the elapsed-time
        // view both hidden and visible at least once.
        for (int i = 0; i < 20; i++) {
            advance(100);
            seenHidden |= !shown(R.id.time_current);
            seenShown |= shown(R.id.time_current);
        }
        assertTrue(seenHidden && seenShown);
        assertEquals(pausedAt, service.getCurrentPosition());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Play with no new tap resumes the paused item, track 0.
        assertEquals("Low Tone", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() >= pausedAt); // resumed, not restarted
        // Resuming ends the blinking and leaves the time visible.
        assertTrue(shown(R.id.time_current) && shown(R.id.pause));
    }

    @Test
    public void nextOnTheLastTrackStopsWithRepeatOffAndWrapsWithAllTracks() throws Exception {
        // Index 2 is the last of the three asset tracks.
        tapTrack(2);
        click(R.id.next);
        // With repeat off, next past the end stops rather than wrapping, and the foreground
        // notification goes away.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Repeat all is chosen through the options menu before the same steps are repeated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        tapTrack(2);
        click(R.id.next);
        assertEquals(AudioService.State.Playing, service.getState());
        // Next from the last track wraps to index 0.
        assertEquals("Low Tone", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarMovesThePosition() throws Exception {
        tapTrack(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; setProgress alone would
        // report fromUser false.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.runServices();

        assertEquals(1500, service.getCurrentPosition());
        assertEquals(1500, seekBar.getProgress());
        // 1500 ms is shown truncated to whole seconds, 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        tapTrack(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));

        // The send intent is started directly, so it is read straight from the started-activity
        // queue.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Middle Tone"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        // The pending intent the player starts when the requested playlist is not the loaded one;
        // its action identifies it in the started-service queue.
        Intent load = new Intent("load", null, app, Audio251538_PlaylistManager.class);
        Intent play = new Intent(service.getActionPlay(), null, app, AudioService.class)
                .putExtra("com.valmelia.maknin.algerie.extra.TRACK_INDEX", 1)
                .putExtra("com.valmelia.maknin.algerie.extra.PLAYLIST_ID", "other")
                .putExtra("com.valmelia.maknin.algerie.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        // TRACK_INDEX picks the track, and PLAYLIST_ID "other" differs from the loaded list, so
        // the player fires the load intent and stays stopped until the list arrives.
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.State.Stopped, service.getState());

        Playlist.Builder builder = new Playlist.Builder("other", "Other");
        builder.path = "Audio251538/playlist_0";
        // Announces a loaded list the way the playlist manager would; index 1 of it is
        // track_1.ogg, titled One.
        AudioService.notifyPlaylistLoaded(builder.addTracks(new String[] {"track_3.ogg", "track_1.ogg"},
                new String[] {"Three", "One"}, new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build());
        host.runServices();
        assertEquals("other", service.getPlaylist().id);
        assertEquals("One", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void aRemoteTrackStreamsUnlessCachedWhereItResumesAndKeepsItsPosition() throws Exception {
        String uri = "http://127.0.0.1:9/episode.mp3";
        Playlist.Builder builder = new Playlist.Builder("podcast", "Podcast");
        // A single loopback track of type REMOTE_FILE; no cache entry exists yet, so the first
        // play streams it.
        service.setPlaylist(builder.addTracks(new String[] {uri}, new String[] {"Episode"},
                new String[] {""}, new String[] {"REMOTE_FILE"}).build());
        Intent play = new Intent(service.getActionPlay(), null, app, AudioService.class)
                .putExtra("com.valmelia.maknin.algerie.extra.TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 1);
        host.runServices();
        assertTrue(service.isPlaying() && service.isStreaming());
        // Stops before the cache map is registered, so the next play looks the track up afresh.
        service.onStartCommand(new Intent(service.getActionStop()), 0, 1);

        // An empty file is enough to give the cache entry an existing path.
        File copy = new File(app.getFilesDir(), "episode.mp3");
        copy.createNewFile();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath(uri, copy.getPath());
        map.setItemKeep(uri, true);
        // The entry is kept and holds a resume position of 700 ms.
        map.setItemResumePosition(uri, 700);
        // Registered under audio_cache.dat, a name Host.reset clears before each test.
        AudioCacheService.registerMap("audio_cache.dat", map);
        service.onStartCommand(play, 0, 1);
        host.runServices();
        int position = service.getCurrentPosition();
        // The 100 ms window allows for a little playback after the start.
        assertTrue(position >= 700 && position < 800); // started from the kept position

        // 500 ms more puts the position near 1200; pausing writes it back into the map entry.
        advance(500);
        service.onStartCommand(new Intent(service.getActionPause()), 0, 1);
        assertEquals(service.getCurrentPosition(), map.getItem(uri).resumePosition);
        assertTrue(map.getItem(uri).resumePosition >= 1200);
    }

    @Test
    public void aTrackThePlayerCannotOpenStopsWithAnError() throws Exception {
        // Leaves every source without media info, so the shadow player cannot open any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapTrack(0);

        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(app.getString(R.string.audio_service_playback_error), text(R.id.track_title));
    }

    @Test
    public void aStopAfterThePlayerWentAwayUnbindsItAndTheNextStartBindsItAgain() throws Exception {
        ServiceConnection player = shadowOf(app).getBoundServiceConnections().get(0);   // bound first
        // Reports the player as gone, the way the system does when the service's process dies.
        player.onServiceDisconnected(new ComponentName(app, AudioService.class));
        // Stopping the screen still unbinds, even though the connection was reported lost.
        screen.stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(player));
        // Starting again binds with the same connection object.
        screen.start();
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(player));
    }
}
