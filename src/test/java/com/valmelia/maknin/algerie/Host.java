package com.valmelia.maknin.algerie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric: binds the services that the audio screen binds, and runs the
 * service intents that the screens start.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class. runServices hands bound services their intents instead of
     * building new ones.
     */
    final Map<Class<?>, Service> running = new HashMap<>();

    Host() throws Exception {
        reset();
    }

    /**
     * Forgets what earlier tests left in this process: the receivers in LocalBroadcastManager's
     * singleton, the registered cache maps and the manager's current playlist.
     */
    static void reset() throws Exception {
        // LocalBroadcastManager keeps receivers in a private static singleton. Nulling it makes
        // the next getInstance start with no receivers from earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // A null map unregisters the name.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio251538_cache.dat", null);
        Audio251538_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Binds the player and the cache service as Audio251538.onStart asks. */
    Host bindAudioServices() throws Exception {
        bind("com.valmelia.maknin.algerie.audio.action.START", AudioService.class);
        bind("com.valmelia.maknin.algerie.AudioCache.action.START", AudioCacheService.class);
        return this;
    }

    <T extends Service> T bind(String action, Class<T> type) {
        // The service is only created; onBind(null) supplies the binder returned to every
        // bindService call with this intent.
        T service = Robolectric.buildService(type).create().get();
        running.put(type, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, type), new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /** Runs every started service intent: IntentServices handle it at once, on this thread. */
    void runServices() throws Exception {
        Intent intent;
        while (true) {
            // Idling first runs work the previous service posted, which may start further
            // services. The loop ends only once no intent is waiting.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = running.get(type);
            // A service that is not bound is built anew for each intent.
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            }
            // IntentService's own onStartCommand would queue the work on a worker thread. Calling
            // onHandleIntent directly runs it at once. getDeclaredMethod finds it only when
            // declared on that very class.
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Waits for the images that background tasks decode. */
    static void awaitImages(ImageView... views) throws InterruptedException {
        // 500 rounds of 10 ms sleep give the decodes about five seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean done = true;
            for (ImageView view : views) {
                done &= view.getDrawable() != null;
            }
            if (done) {
                return;
            }
            Thread.sleep(10);
        }
        fail("images not loaded");
    }
}
