package com.valmelia.maknin.algerie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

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
    final Map<Class<?>, Service> running = new HashMap<>();

    /** Binds the player and the cache service as Audio251538.onStart asks. */
    Host bindAudioServices() {
        bind("com.valmelia.maknin.algerie.audio.action.START", AudioService.class);
        bind("com.valmelia.maknin.algerie.AudioCache.action.START", AudioCacheService.class);
        return this;
    }

    <T extends Service> T bind(String action, Class<T> type) {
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
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = running.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            }
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }
}
