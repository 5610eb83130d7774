/*
 * Exercises the audio screen's track-info dialog, its live-stream station info and its
 * set-as-alarm path. Each test builds the screen through open(), which binds a new Host's services
 * and drains the main looper. Tests that need a server start one on a free local port through
 * serve(), and tearDown stops it. Background tasks run inline on the test thread, so a main-looper
 * idle is enough to see their results.
 */
package com.valmelia.maknin.algerie;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Runs ahead of every open(), so no test starts from Host state that an earlier test left
        // behind.
        Host.reset();
        // Background work runs at once, on this thread; its results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Only serve() sets the server, so tests that never serve skip this.
        if (server != null) {
            server.stop(0);
        }
    }

    private Audio251538 open() throws Exception {
        host = new Host().bindAudioServices();
        Audio251538 activity = Robolectric.buildActivity(Audio251538.class).setup().get();
        // Drains work the screen posted during setup, so callers see a settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The item id carries the row position and the group selects the action; menuItem(6, 1) is
     * group 6, row 1.
     */
    private static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private static String text(int id) {
        // The dialog is shown through the main looper, so idling first makes it the latest dialog.
        // The assertion fails the test if it was closed.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Serves the given status and body at every path of 127.0.0.1; returns a stream URI. */
    private String serve(int status, String body) throws Exception {
        // Only one server is tracked, so a second call replaces the first, and tearDown stops the
        // last.
        if (server != null) {
            server.stop(0);
        }
        // Port 0 lets the system pick a free port, which getAddress() reports below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so non-ASCII bodies are
            // framed right.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The "/" context matches every path, so the ";stream.mp3" suffix still reaches this
        // handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /**
     * The decoder's tags for track_2.ogg. Each openFd gives a new descriptor, so the retriever's
     * source is keyed by the asset's offset alone.
     */
    private void tagTrack2() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String key;
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio251538/playlist_0/track_2.ogg")) {
            // Same asset, same start offset: this key matches the one the retriever builds when
            // the screen opens track_2.
            key = "asset@" + afd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_TITLE, "Tagged Tone");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ARTIST, "The Oscillators");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ALBUM, "Sine Waves");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_DATE, "20010101T000000.000Z");
    }

    @Test
    public void assetTrackInfoShowsItsTags() throws Exception {
        tagTrack2();
        Audio251538 activity = open();
        // Row 1 is track_2.ogg, so its dialog should show the tags set above.
        activity.onContextItemSelected(menuItem(6, 1));

        assertEquals("Tagged Tone", text(R.id.title_text));
        assertEquals("The Oscillators", text(R.id.artist_text));
        assertEquals("Sine Waves", text(R.id.album_text));
        // The DATE tag "20010101T000000.000Z" is expected to show as the year 2001.
        assertEquals("2001", text(R.id.year_text));
        // The description comes from the resource array, since no description tag was set.
        assertEquals("A steady 440 Hz tone", text(R.id.description_text));
    }

    @Test
    @Config(shadows = TrackArrays.class)
    public void assetTrackInfoInAListWithAFeedShowsItsTags() throws Exception {
        // Tags go in before open(), so they are registered when the screen reads them.
        tagTrack2();
        String feed = serve(200, "<rss><channel><item><title>One</title>"
                + "<enclosure url=\"http://127.0.0.1:9/one.mp3\"/></item></channel></rss>");
        // The four arrays run in parallel by index: files, titles, descriptions, types. Index 0 is
        // the feed and index 1 the tagged asset.
        TrackArrays.set(new String[] {feed, "track_2.ogg"}, new String[] {"News", "Middle Tone"},
                new String[] {"", ""}, new String[] {"FEED", "ASSET"});
        Audio251538 activity = open();
        // Lets the services fetch the feed, so a feed entry in the list does not move the asset's
        // info off row 1.
        host.runServices();
        activity.onContextItemSelected(menuItem(6, 1));

        // The tag wins over the list title "Middle Tone".
        assertEquals("Tagged Tone", text(R.id.title_text));
    }

    @Test
    public void liveStreamInfoComesFromItsServerOrIsEmpty() throws Exception {
        Audio251538 activity = open();
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.title = "Radio";
        builder.type = AudioItem.Type.LIVE_STREAM;

        // The body splits at commas: 3 listeners, status 1, peak 9, maximum 100, 2 unique, 128
        // kbps. The rest, commas included, is the song title, with &amp; decoded.
        builder.uri = serve(200, "<html><body>3,1,9,100,2,128,Tom &amp; Ann, Live, Again</body></html>");
        // The dialog reads the pending item, so it must be set before showDialog.
        activity.pendingInfoItem = builder.build();
        activity.showDialog(3);
        String sep = System.getProperty("line.separator");
        // Expected form: item title, then a blank line, then the station's current song.
        assertEquals("Radio" + sep + sep + "Tom & Ann, Live, Again", text(R.id.title_text));
        assertEquals("Status: online" + sep + "Listeners: 3 (2 unique)" + sep + "Peak listeners: 9" + sep
                + "Maximum listeners: 100" + sep + "Bitrate: 128 kbps", text(R.id.shoutcast_text));

        // A failing server gives no station info: only the item's own title, and the station is
        // not asked again.
        activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        // A 500 reply: expected to leave the station text empty and to record the URI as
        // lastBadHtml.
        builder.uri = serve(500, "oops");
        activity.pendingInfoItem = builder.build();
        activity.showDialog(3);
        assertEquals("Radio", text(R.id.title_text));
        assertEquals("", activity.trackInfoShoutcast);
        assertEquals(builder.uri, activity.lastBadHtml);
    }

    @Test
    public void alarmWithPermissionsCopiesTheTrackAndMakesItTheDefault() throws Exception {
        // Storage is mounted and the permission granted, so the screen goes straight to the
        // service without asking.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio251538 activity = open();
        // Drops services started by open(), so the next started service is the one this action
        // starts.
        shadowOf(app).clearStartedServices();

        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.valmelia.maknin.algerie.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.valmelia.maknin.algerie.SetRingtoneService.ERROR");
        // The default category is added so the receiver matches the service's broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        // Group 3, row 2 is track_3, titled "High Tone".
        activity.onContextItemSelected(menuItem(3, 2));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // The service's work is run directly on this thread; the idle then delivers its local
        // broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one RINGTONE_SET and no ERROR.
        assertEquals(Arrays.asList("com.valmelia.maknin.algerie.SetRingtoneService.RINGTONE_SET"), results);

        // The default alarm is a copy of track_3 in the Alarms folder, flagged as an alarm only.
        Uri alarm = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        // Cursor columns 0 to 3 follow this order.
        String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE };
        try (Cursor entry = app.getContentResolver().query(alarm, columns, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(Environment.DIRECTORY_ALARMS, new File(entry.getString(0)).getParentFile().getName());
            assertEquals("High Tone", entry.getString(1));
            assertEquals(1, entry.getInt(2));
            assertEquals(0, entry.getInt(3));
        }
        try (InputStream original = app.getAssets().open("Audio251538/playlist_0/track_3.ogg");
                InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            // The alarm is a byte-for-byte copy of the asset.
            assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void refusedPermissionLeavesNothingPending() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No permission is granted here, so the action has to ask for it.
        Audio251538 activity = open();
        shadowOf(app).clearStartedServices();
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

        activity.onContextItemSelected(menuItem(3, 2));
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denial starts no service.
        activity.onRequestPermissionsResult(3, storage, new int[]{ PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(app).getNextStartedService());

        // A late grant finds no track waiting.
        activity.onRequestPermissionsResult(3, storage, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertNull(shadowOf(app).getNextStartedService());
    }
}
