/*
 * Exercises the download cache end to end under Robolectric, against a local HTTP server that
 * serves a 40000-byte audio body for most paths, an HTML page for paths under "/page", and holds
 * paths under "/slow" until the release latch opens. The host does not run the IntentServices
 * here: runNext takes the next started intent for a class, calls onHandleIntent on the test
 * thread, then drains the main looper so local broadcasts reach the recorder. Each test checks the
 * recorded broadcasts, the registered cache maps and the files on disk. tearDown opens the latch,
 * stops the server and destroys every service that start built.
 */
package com.valmelia.maknin.algerie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The download cache: AudioCacheService with FileDownloader, the saver, the loader and the updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every extra key the tests put or read, joined with names such as "FROM_URI" or
     * "FILENAME".
     */
    private static final String X = "com.valmelia.maknin.algerie.extra.";
    /**
     * Filled with 7s in setUp and served as the body of every non-HTML path, so a downloaded file
     * can be compared with it byte for byte.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast, in arrival order; received returns the first match, so a later
     * broadcast with the same action is never looked at.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers made by start, destroyed in tearDown; the first test removes index 0 itself to
     * destroy its first cache service early.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Count 1, one per test instance. Requests under /slow wait on it, and tearDown opens it so no
     * server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // Holding "/slow" lets a test queue and cancel a second download while the first
                // is still in progress.
                if (path.startsWith("/slow")) {
                    release.await();
                }
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag; the response is still sent afterwards.
                Thread.currentThread().interrupt();
            }
            // The Content-Type is what a download's UNACCEPTABLE_MIME_TYPES list is checked
            // against, so "/page" paths answer text/html and are refused.
            boolean html = path.startsWith("/page");
            byte[] body = html ? "<html>Not found</html>".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded; an action missing here makes received return null for
        // it.
        for (String action : new String[]{"FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.CANCELLED",
                "AudioCacheLoader.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED"}) {
            filter.addAction("com.valmelia.maknin.algerie." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Opened before stop(0), so a handler still waiting on a /slow request can return.
        release.countDown();
        server.stop(0);
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * Builds the service with the intent as its start intent and runs only onCreate; the test then
     * calls onStartCommand or onHandleIntent itself.
     */
    private <T extends Service> T start(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        services.add(controller);
        return controller.get();
    }

    /** The next started service intent for cls; others on the way are dropped. */
    private Intent next(Class<?> cls) {
        Intent intent;
        // Pops started intents in order; those for other classes are consumed and lost, so the
        // order of next calls matters.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    /** The host's part for an IntentService: runs the started intent on this thread. */
    private void runNext(Class<?> cls) {
        Intent intent = next(cls);
        // Any class other than FileDownloader and AudioCacheSaver is run as AudioCacheLoader.
        if (cls == FileDownloader.class) {
            start(FileDownloader.class, intent).onHandleIntent(intent);
        }
        else if (cls == AudioCacheSaver.class) {
            start(AudioCacheSaver.class, intent).onHandleIntent(intent);
        }
        else {
            start(AudioCacheLoader.class, intent).onHandleIntent(intent);
        }
        // Drains the main looper so broadcasts posted during onHandleIntent are recorded before
        // the test reads them.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 20 ms sleeps, about 10 seconds, running the main looper
        // each time so results posted from worker threads get delivered; the final assert fails
        // the test if the condition never held.
        for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.valmelia.maknin.algerie." + action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Gives an AudioCache command with the URI (null for commands that need none) and the cache
     * file name all these tests share.
     */
    private Intent command(String action, String uri) {
        return new Intent("com.valmelia.maknin.algerie.AudioCache.action." + action).putExtra(X + "FROM_URI", uri)
                .putExtra(X + "FILENAME", "audio_cache.dat");
    }

    private AudioCacheService cacheService() {
        AudioCacheService service = start(AudioCacheService.class, null);
        service.switchCache("audio_cache.dat", false);   // as the screen does once bound
        return service;
    }

    @Test
    public void playAndCacheSavesLoadsAndRemoves() throws Exception {
        AudioCacheService service = cacheService();
        // The cache file does not exist yet, so the loader started by switchCache reports
        // FILE_NOT_FOUND for that name.
        runNext(AudioCacheLoader.class);
        assertEquals("audio_cache.dat", received("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(X + "FILENAME"));

        // The "%20" in the URI is expected to end up as "_" in the cached file's name,
        // "episode_1.mp3".
        String uri = base + "shows/episode%201.mp3";
        Intent play = new Intent("com.valmelia.maknin.algerie.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 0);
        // AUTOPLAY_INTENT wraps an AudioService PLAY for track 0; once the download is done it is
        // expected to have been started, and next picks it up below.
        service.onStartCommand(command("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                PendingIntent.getService(app, 5, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        runNext(FileDownloader.class);

        String path = received("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
        File file = new File(path);
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertEquals("episode_1.mp3", file.getName());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isItemCached(uri));
        assertTrue(service.queueDownload(uri));   // already cached: nothing is fetched, so no notification stays
        assertNull(shadowOf(service).getLastForegroundNotification());
        Intent autoplay = next(AudioService.class);   // the autoplay intent was sent; the player takes the cached file
        List<DataSource> sources = new ArrayList<>();
        // Records each data source the player is given; MediaInfo(2000, 0) reports a 2000 ms
        // duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        AudioService player = start(AudioService.class, null);
        player.setPlaylist(new Playlist.Builder("p", "P").addTracks(new String[]{uri}, new String[]{"Episode 1"},
                new String[]{""}, new String[]{"REMOTE_FILE"}).build());
        player.onStartCommand(autoplay, 0, 1);
        // Exactly one source, the local path rather than the remote URI, and the player does not
        // count it as streaming.
        assertEquals(Arrays.asList(DataSource.toDataSource(path)), sources);
        assertFalse(player.isStreaming());

        service.onStartCommand(command("SAVE_CACHE", null), 0, 2);
        runNext(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", received("AudioCacheSaver.broadcast.SAVED").getStringExtra(X + "FILENAME"));

        // Removing the controller keeps tearDown from destroying that service again; registering
        // null drops the in-memory map, so LOAD_CACHE must read it back from the saved file.
        services.remove(0).destroy();   // the first service goes, then its map, as in a new process
        AudioCacheService.registerMap("audio_cache.dat", null);
        service = start(AudioCacheService.class, null);
        service.onStartCommand(command("LOAD_CACHE", null), 0, 1);
        runNext(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.findMap("audio_cache.dat");
        assertTrue(loaded.isItemCached(uri));
        assertEquals(path, loaded.getItemFilePath(uri));

        // The new service is switched to the loaded map before DELETE is sent.
        service.switchCache("audio_cache.dat", false);
        service.onStartCommand(command("DELETE", uri), 0, 2);
        // The delete is not run through runNext, so the test polls for its DELETED broadcast
        // instead.
        await(() -> received("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isItemCached(uri));
    }

    @Test
    @Config(shadows = TrackArrays.class)
    public void afterTheScreensSyncADeletedCachedFileIsNoLongerOfferedFromTheCache() throws Exception {
        String uri = base + "gone.mp3";
        TrackArrays.set(new String[]{uri}, new String[]{"Gone"}, new String[]{""}, new String[]{"REMOTE_FILE"});
        new Host().bindAudioServices();   // before the map: a new Host forgets registered maps
        // Limit 10, no delete listener; the item is kept and DOWNLOADED, but its gone.mp3 file is
        // never created.
        AudioCacheMap map = new AudioCacheMap(10, null);   // downloaded, then its file deleted
        map.setItemPath(uri, new File(map.getDirectory(), "gone.mp3").getPath());
        map.setItemKeep(uri, true);
        map.setItemState(uri, CacheItem.ItemState.DOWNLOADED);
        AudioCacheService.registerMap("audio_cache.dat", map);

        // setup takes the screen through resume; the test then waits until the screen's sync
        // clears keep for the item whose file is missing.
        Audio251538 screen = Robolectric.buildActivity(Audio251538.class).setup().get();
        await(() -> !map.getItem(uri).keep);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            offered.add(menu.getItem(i).getTitle().toString());
        }
        assertTrue(offered.contains(app.getString(R.string.audio_context_menu_play)));
        assertFalse(offered.contains(app.getString(R.string.audio_context_menu_play_from_cache)));
        assertFalse(offered.contains(app.getString(R.string.audio_context_menu_remove_from_cache)));
    }

    @Test
    public void downloaderCancelsQueuedAndRefusesHtml() throws Exception {
        FileDownloader downloader = start(FileDownloader.class, null);
        File dir = app.getFilesDir();
        // slow.mp3 waits at the server until release opens, so queued.mp3 is still waiting when
        // the cancel for its URI arrives.
        downloader.onStartCommand(download("slow.mp3", dir), 0, 1);
        downloader.onStartCommand(download("queued.mp3", dir), 0, 2);
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", base + "queued.mp3"), 0, 3);
        release.countDown();
        // Both broadcasts are expected once the latch opens: CANCELLED for the queued URI and
        // DOWNLOADED for the slow one, with no file written for the cancelled one.
        await(() -> received("FileDownloader.broadcast.CANCELLED") != null);
        assertEquals(base + "queued.mp3", received("FileDownloader.broadcast.CANCELLED").getStringExtra(X + "FROM_URI"));
        assertEquals(base + "slow.mp3", received("FileDownloader.broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertFalse(new File(dir, "queued.mp3").exists());

        // page.mp3 is served as text/html, which the request lists as unacceptable; the expected
        // ERROR carries the request's AUDIO_CACHE_FILENAME and a message naming the type, and no
        // file is left behind.
        Intent page = download("page.mp3", dir);
        downloader.onHandleIntent(page);
        idle();
        Intent error = received("FileDownloader.broadcast.ERROR");
        assertEquals("a1", error.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(dir, "page.mp3").exists());
    }

    /**
     * The target path is the same name under dir, the cache file name is "a1", and text/html is
     * refused.
     */
    private Intent download(String name, File dir) {
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", base + name)
                .putExtra(X + "TO_PATH", new File(dir, name).getPath()).putExtra(X + "AUDIO_CACHE_FILENAME", "a1")
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void screenCacheFileIsMergedAndDeleted() throws Exception {
        String uri = base + "old.mp3";
        // An old map with one kept item, saved under the screen's own cache file name.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemPath(uri, new File(app.getFilesDir(), "old.mp3").getPath());
        old.setItemKeep(uri, true);
        old.save(app, "Audio251538_cache.dat", new CancelFlag());

        AudioCacheService service = cacheService();
        // MERGE_AND_DELETE is expected to fold the items into the service's "audio_cache.dat" map,
        // delete the old file, and leave the old name unregistered and reported as not found.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "Audio251538_cache.dat")
                .putExtra(X + "MERGE_AND_DELETE", true);
        start(AudioCacheLoader.class, merge).onHandleIntent(merge);
        await(() -> !app.getFileStreamPath("Audio251538_cache.dat").exists());
        assertTrue(AudioCacheService.findMap("audio_cache.dat").isItemCached(uri));
        assertTrue(service.isItemCached(uri));
        assertNull(AudioCacheService.findMap("Audio251538_cache.dat"));
        assertTrue(AudioCacheService.isNotFound(service, "Audio251538_cache.dat"));
    }

    /** Holds each load at the opening of its file until the test lets it go. */
    public static class HeldLoader extends AudioCacheLoader {
        /**
         * Static latches with count 1, so only the first HeldLoader load in the test process is
         * held; later loads pass straight through.
         */
        static final CountDownLatch opening = new CountDownLatch(1);
        static final CountDownLatch go = new CountDownLatch(1);

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            opening.countDown();
            try {
                go.await();
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return super.openFileInput(name);
        }
    }

    @Test
    public void aLoadCancelledByTheLoaderStoppingIsReportedAndNotRegistered() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemKeep(base + "a.mp3", true);
        map.save(app, "audio_cache.dat", new CancelFlag());
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "audio_cache.dat");
        // onHandleIntent runs on its own thread so the test thread can destroy the service while
        // the load is held at openFileInput.
        ServiceController<HeldLoader> loader = Robolectric.buildService(HeldLoader.class, load).create();
        // Exceptions from the worker are collected here and asserted empty, since a throw on that
        // thread would not fail the test.
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        Thread worker = new Thread(() -> {
            try {
                loader.get().onHandleIntent(load);
            }
            catch (Throwable t) {
                failures.add(t);
            }
        });
        worker.start();
        // Order matters: wait until the load is inside openFileInput, destroy the service, then
        // let the load go; it is expected to broadcast CANCELLED and register no map.
        HeldLoader.opening.await();
        loader.destroy();   // as stopSelf does after a cancel
        HeldLoader.go.countDown();
        worker.join();
        idle();
        assertEquals(new ArrayList<Throwable>(), failures);
        assertEquals("audio_cache.dat", received("AudioCacheLoader.broadcast.CANCELLED").getStringExtra(X + "FILENAME"));
        assertNull(AudioCacheService.findMap("audio_cache.dat"));

        // The cancel intent itself still reaches onHandleIntent, with no file name and no extras.
        start(AudioCacheLoader.class, null).onHandleIntent(new Intent("com.valmelia.maknin.algerie.AudioCacheLoader.action.CANCEL"));
        idle();
        // The cancel intent has no file name, so an ERROR broadcast is expected for it.
        assertTrue(received("AudioCacheLoader.broadcast.ERROR") != null);
    }

    @Test
    public void pastItsLimitTheMapDropsTheOldestItemNotKeptWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Limit 2, and the listener records "key ok" for each deleted item.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File a = new File(app.getFilesDir(), "a.mp3");
        assertTrue(a.createNewFile());
        map.setItemKeep("http://h/kept.mp3", true);
        map.setItemPath("http://h/a.mp3", a.getPath());
        // The third item goes past the limit of 2; the kept item is skipped, so a.mp3, the oldest
        // not kept, is dropped and its file deleted, while the queued b.mp3 stays.
        map.setItemState("http://h/b.mp3", CacheItem.ItemState.QUEUED);
        assertEquals(Arrays.asList("http://h/a.mp3 true"), deleted);
        assertFalse(a.exists() || map.hasItem("http://h/a.mp3"));
        assertTrue(map.hasItem("http://h/kept.mp3") && map.hasItem("http://h/b.mp3"));
    }
}
