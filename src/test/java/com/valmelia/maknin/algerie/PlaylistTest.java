/*
 * Tests the playlist side of the audio screen: row marking and menus in Audio251538, shuffle and
 * repeat choices kept across starts, Audio251538_PlaylistManager's EXPAND, LOAD and CANCEL
 * handling, and Playlist's next and previous rules. setUp calls Host.reset because the manager
 * holds the current playlist statically and broadcasts go through the LocalBroadcastManager
 * singleton. Feed tests start a local HttpServer through serveFeed and swap the track arrays
 * through the TrackArrays shadow. They either call onHandleIntent directly or let Host.runServices
 * deliver what the screen starts, and tearDown stops any server. Screen tests declare the player
 * and cache actions unbindable, so the list logic runs without a player.
 */
package com.valmelia.maknin.algerie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Name of the saved playlist in the app's files directory, used by both save and load.
     */
    private static final String FILE = "Audio251538_playlist.json";
    /**
     * Prefix of every manager action; EXPAND, LOAD and CANCEL are appended to it.
     */
    private static final String ACTION = "com.valmelia.maknin.algerie.Audio251538.PlaylistManager.action.";

    private final Application app = RuntimeEnvironment.getApplication();

    private HttpServer server;
    /**
     * The status the feed is served with; a test sets it before a refresh to make the fetch fail.
     */
    private int feedStatus = 200;

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves an RSS feed of two episodes, or feedStatus when that is not 200; returns its address. */
    private String serveFeed() throws IOException {
        // Port 0 lets the system pick a free port, which base reads back so the enclosure urls
        // point at this server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/feed.xml", exchange -> {
            // Three items: one with a CDATA description, one with no enclosure, and one whose
            // description comes before its title. The expected lists below keep the two with
            // enclosures, in feed order.
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                    + "<title>Channel</title>"
                    + "<item><title>One</title><description><![CDATA[First <b>show</b>]]></description>"
                    + "<enclosure url=\"" + base + "/one.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "<item><title>No enclosure</title></item>"
                    + "<item><description>Second show</description><title>Two</title>"
                    + "<enclosure url=\"" + base + "/two.mp3\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            // The body goes out with whatever status is chosen, so a 404 still carries the feed
            // text.
            exchange.sendResponseHeaders(feedStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return base;
    }

    /**
     * Runs pending main-looper work such as posted list updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen with no player or cache service to bind. */
    private Audio251538 openScreen() {
        // With both actions unbindable, the screen's bind attempts fail and it runs with no player
        // or cache service.
        shadowOf(app).declareActionUnbindable("com.valmelia.maknin.algerie.audio.action.START");
        shadowOf(app).declareActionUnbindable("com.valmelia.maknin.algerie.AudioCache.action.START");
        Audio251538 screen = Robolectric.buildActivity(Audio251538.class).setup().get();
        idle();
        return screen;
    }

    /**
     * Looks a row up by adapter position through the layout manager, so it works on a scrolled
     * list; a row that is not laid out gives null.
     */
    private static View row(Audio251538 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * A row counts as current when its audio_item_current view is visible.
     */
    private static boolean marked(Audio251538 screen, int position) {
        return row(screen, position).findViewById(R.id.audio_item_current).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aTapMarksTheRowNextAndPreviousMoveTheMarkAndALongPressOpensItsMenu() {
        Audio251538 screen = openScreen();
        String[] titles = screen.getResources().getStringArray(R.array.Audio251538_track_titles);
        assertEquals(false, marked(screen, 0));

        // A tap makes the row current; next (no player bound) moves the mark on to the row after it.
        row(screen, 0).performClick();
        screen.findViewById(R.id.next).performClick();
        // Idling lets the adapter redraw the rows before the mark is read.
        idle();
        assertEquals(false, marked(screen, 0));
        assertEquals(true, marked(screen, 1));
        // prev moves the mark back to row 0.
        screen.findViewById(R.id.prev).performClick();
        idle();
        assertEquals(true, marked(screen, 0));

        // A long press opens the row's context menu, filled by the screen for that position.
        View second = row(screen, 1);
        assertTrue(second.isLongClickable());
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        second.createContextMenu(menu);
        assertEquals(titles[1], menu.getHeaderTitle().toString());
        MenuItem info = menu.getItem(0);
        // The first item carries group 6 and the row's position, 1, as its item id.
        assertEquals(6, info.getGroupId());
        assertEquals(1, info.getItemId());
    }

    @Test
    public void shuffleAndRepeatChoicesSurviveANewStart() {
        Audio251538 first = openScreen();
        // One tap turns shuffle on.
        first.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Two taps take repeat from its starting mode to repeating all; one more tap from there
        // turns it off, as the second screen shows.
        first.findViewById(R.id.indicator_repeat).performClick();
        first.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // The new screen starts shuffled and repeating all, so its buttons switch both off.
        Audio251538 second = openScreen();
        second.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        second.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = TrackArrays.class)
    public void expandFetchesTheFeedAndSavesAFileThatLoadsFresh() throws Exception {
        String base = serveFeed();
        // TrackArrays replaces the screen's four resource arrays; the middle entry is a FEED whose
        // file is the feed address.
        TrackArrays.set(new String[] { "track_1.ogg", base + "/feed.xml", "track_2.ogg" },
                new String[] { "Low Tone", "News", "Middle Tone" }, new String[] { "Low", "", "Middle" },
                new String[] { "ASSET", "FEED", "ASSET" });
        // The service is only created; its intents run on this thread through onHandleIntent.
        Audio251538_PlaylistManager manager = Robolectric.buildService(Audio251538_PlaylistManager.class).create().get();
        // Starts from an empty current playlist with id "the list".
        Audio251538_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("the list", "Audio").build());
        Intent expand = new Intent(ACTION + "EXPAND")
                .putExtra(Audio251538_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio251538_track_files)
                .putExtra(Audio251538_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio251538_track_titles)
                .putExtra(Audio251538_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio251538_track_descriptions)
                .putExtra(Audio251538_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio251538_track_types)
                .putExtra(Audio251538_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio251538_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        // Expansion puts the feed's episodes in place of the FEED entry and, with
        // SAVE_AFTER_EXPANDING set, writes FILE.
        manager.onHandleIntent(expand);

        Playlist expanded = Audio251538_PlaylistManager.getCurrentPlaylist();
        List<String> shown = new ArrayList<>();
        for (AudioItem item : expanded.items) {
            // One string per item, so the whole list is checked in a single assertion.
            shown.add(item.type + " " + item.uri + " " + item.title + " " + item.description);
        }
        assertEquals(Arrays.asList("ASSET track_1.ogg Low Tone Low",
                "REMOTE_FILE " + base + "/one.mp3 One First <b>show</b>",
                "REMOTE_FILE " + base + "/two.mp3 Two Second show",
                "ASSET track_2.ogg Middle Tone Middle"), shown);
        assertEquals(PlaylistManagerStatus.SAVED, Audio251538_PlaylistManager.readStatus(app));
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // Cleared so that the LOAD result can come only from the file.
        Audio251538_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day; the file was just written, so it loads as FRESH.
        manager.onHandleIntent(new Intent(ACTION + "LOAD")
                .putExtra(Audio251538_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio251538_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L));
        assertEquals(PlaylistManagerStatus.FRESH, Audio251538_PlaylistManager.readStatus(app));
        Playlist loaded = Audio251538_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.items, loaded.items);

        // A second manager takes the CANCEL through onStartCommand before its expand runs.
        Audio251538_PlaylistManager cancelled = Robolectric.buildService(Audio251538_PlaylistManager.class).create().get();
        cancelled.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);   // a cancel that comes before the expand
        cancelled.onHandleIntent(expand);
        // The cancel that is already pending ends the expand with CANCELLED_EXPANDING.
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio251538_PlaylistManager.readStatus(app));
    }

    @Test
    @Config(shadows = TrackArrays.class)
    public void aFeedThatFailsOnRefreshLeavesTheListAndTheSavedFile() throws Exception {
        String base = serveFeed();
        // An asset and the feed, which expands to two episodes, hence three rows.
        TrackArrays.set(new String[] { "track_1.ogg", base + "/feed.xml" }, new String[] { "Low Tone", "News" },
                new String[] { "", "" }, new String[] { "ASSET", "FEED" });
        // runServices handles what the screen starts on opening; the list then has three rows and
        // the file is saved.
        Host host = new Host();
        Audio251538 screen = openScreen();
        host.runServices();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        Path saved = new File(app.getFilesDir(), FILE).toPath();
        byte[] before = Files.readAllBytes(saved);

        // From here on the server answers 404, so the refresh's fetch fails.
        feedStatus = 404;
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.runServices();
        // The failed expand leaves the three rows, and the saved file stays byte for byte as
        // before.
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Audio251538_PlaylistManager.readStatus(app));
        assertEquals(3, list.getAdapter().getItemCount());
        assertArrayEquals(before, Files.readAllBytes(saved));
    }

    @Test
    @Config(shadows = TrackArrays.class)
    public void goToCurrentTrackScrollsTheListToIt() {
        String[] files = new String[30];
        Arrays.fill(files, "track_1.ogg");
        String[] types = new String[30];
        Arrays.fill(types, "ASSET");
        // Thirty identical asset tracks, with the file names also used as titles and descriptions,
        // make a list long enough to scroll.
        TrackArrays.set(files, files, files, types);
        Audio251538 screen = openScreen();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 20 must be laid out before it can be tapped, so the list scrolls there first.
        list.scrollToPosition(20);
        idle();
        row(screen, 20).performClick();
        // Back to the top, which takes row 20 off screen.
        list.scrollToPosition(0);
        idle();

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        idle();
        // Go to current track scrolls until row 20 is the first visible row.
        assertEquals(20, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void anOldOrMissingFileIsNotLoadedAndTheScreenExpands() throws Exception {
        openScreen();
        // getNextStartedService removes each intent it returns, so looping until null empties the
        // queue.
        while (shadowOf(app).getNextStartedService() != null) {
            // Drop what the screen started on opening.
        }
        Audio251538_PlaylistManager manager = Robolectric.buildService(Audio251538_PlaylistManager.class).create().get();
        // Saves an empty playlist through Playlist.Store so the file has the real format.
        new Playlist.Store(new Playlist.Builder("the list", "Audio").build()).save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the timestamp 25 hours back, older than the one-day maximum age LOAD is given.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        assertEquals("STALE", loadUnloaded(manager));
        // With the file gone, LOAD reports NOT_FOUND.
        assertTrue(file.delete());
        assertEquals("NOT_FOUND", loadUnloaded(manager));
    }

    /** Runs LOAD with a day's maximum age; returns the PLAYLIST_NOT_LOADED status, after checking the screen expanded. */
    private String loadUnloaded(Audio251538_PlaylistManager manager) {
        // A one-element array lets the anonymous receiver hand its result back.
        final String[] status = new String[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status[0] = intent.getStringExtra(Audio251538_PlaylistManager.EXTRA_STATUS);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        IntentFilter filter = new IntentFilter("com.valmelia.maknin.algerie.Audio251538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(receiver, filter);
        manager.onHandleIntent(new Intent(ACTION + "LOAD")
                .putExtra(Audio251538_PlaylistManager.EXTRA_FILENAME, FILE)
                .putExtra(Audio251538_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L));
        // LocalBroadcastManager delivers broadcasts through the main looper, so idling runs the
        // receiver.
        idle();
        broadcasts.unregisterReceiver(receiver);
        // The next started service is the EXPAND the screen started in answer to the broadcast.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + "EXPAND", started.getAction());
        return status[0];
    }

    /**
     * Builds tracks A, B and C at indexes 0 to 2. Passing an order switches to SHUFFLE with that
     * shuffleOrder; passing none leaves shuffle as built.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeat, Integer... order) {
        Playlist.Builder builder = new Playlist.Builder("id", "title");
        builder.addTracks(new String[] { "a", "b", "c" }, new String[] { "A", "B", "C" },
                new String[] { "", "", "" }, new String[] { "ASSET", "ASSET", "ASSET" });
        builder.repeatMode = repeat;
        Playlist playlist = builder.build();
        if (order.length > 0) {
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.shuffleOrder = Arrays.asList(order);
        }
        return playlist;
    }

    /** step: "next" (manual), "ended" (next when the track ended) or "prev". */
    private static void check(String step, int from, int expected, Playlist playlist) {
        // Sets the starting index, where -1 means no current track.
        playlist.setCurrentIndex(from);
        // next takes an AdvanceReason, and only the "next" step counts as MANUAL.
        int index = "prev".equals(step) ? playlist.previous()
                : playlist.next("next".equals(step) ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(step + " from " + playlist.repeatMode + " " + from, expected, index);
        // The returned index must also become the current one.
        assertEquals(expected, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousAtEitherEndFollowTheRepeatAndShuffleModes() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        check("next", 1, 2, off);
        // With repeat off, next past the last track returns -1.
        check("next", 2, -1, off);
        check("ended", 2, -1, off);
        check("prev", 0, -1, off);
        // From no current track, next starts at the first track and prev at the last.
        check("next", -1, 0, off);
        check("prev", -1, 2, off);

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK repeats the track only when it ended; a manual next moves on and stops at the
        // end.
        check("ended", 2, 2, one);
        check("ended", 0, 0, one);
        check("next", 0, 1, one);
        check("next", 2, -1, one);
        check("prev", 0, -1, one);

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps in both directions.
        check("ended", 2, 0, all);
        check("next", 2, 0, all);
        check("prev", 0, 2, all);

        // In SHUFFLE the ends are those of the shuffle order 2, 0, 1.
        Playlist shuffledOff = threeTracks(Playlist.RepeatMode.OFF, 2, 0, 1);
        // In the order 2, 0, 1 the track after 2 is 0, the one after 0 is 1, and 1 comes last.
        check("next", 2, 0, shuffledOff);
        check("next", 0, 1, shuffledOff);
        check("next", 1, -1, shuffledOff);
        // 2 is first in the order, so prev from it returns -1.
        check("prev", 2, -1, shuffledOff);
        check("prev", 1, 0, shuffledOff);
        check("next", -1, 2, shuffledOff);
        Playlist shuffledAll = threeTracks(Playlist.RepeatMode.ALL_TRACKS, 2, 0, 1);
        // With ALL_TRACKS the order wraps from 1 back to 2, and prev from 2 goes to 1.
        check("next", 1, 2, shuffledAll);
        check("prev", 2, 1, shuffledAll);

        // shuffle() makes an order that plays every track once.
        Playlist shuffled = threeTracks(Playlist.RepeatMode.OFF, 0, 1, 2);
        // shuffle replaces shuffleOrder; the copy below keeps it for comparison.
        shuffled.shuffle();
        List<Integer> order = new ArrayList<>(shuffled.shuffleOrder);
        shuffled.setCurrentIndex(-1);
        List<Integer> played = new ArrayList<>();
        // Advances from no current track until next returns -1, collecting each index on the way.
        for (int index = shuffled.next(Playlist.AdvanceReason.MANUAL); index != -1;
                index = shuffled.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(index);
        }
        assertEquals(order, played);
        // Once sorted, the played indexes are exactly 0, 1 and 2, so each track played once.
        Collections.sort(played);
        assertEquals(Arrays.asList(0, 1, 2), played);
    }
}
