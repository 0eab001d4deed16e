package com.mivorio.dev605259.app891864;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the Android host's part that Robolectric leaves out: it creates each service once, hands
 * it the intents that were started, runs an IntentService's worker, binds AudioService and
 * AudioCacheService, and gives Robolectric's MediaPlayer a duration for every data source.
 */
final class Host {
    static final int TRACK_MILLIS = 60000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        // A new process: the support library's broadcast manager keeps no receivers of earlier tests.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            if (controller.get() instanceof AudioService) {
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, AudioService.class), controller.get().onBind(null));
            } else if (controller.get() instanceof AudioCacheService) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, app, type),
                        new ComponentName(app, type), controller.get().onBind(null));
            }
        }
        return (T) controller.get();
    }

    /** Starts the intent's service with it, as startService would; an IntentService works on its own thread. */
    void start(Intent intent) {
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    /** Ends a service, as Android does once it is stopped and unbound. */
    void destroy(Class<? extends Service> type) {
        services.remove(type).destroy();
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main thread, delivers every service intent started meanwhile and lets each
     * IntentService finish its queue, after which it ends; until all is quiet.
     */
    void settle() {
        boolean busy;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            busy = next != null;
            if (busy) {
                start(next);
                continue;
            }
            for (Class<?> type : new ArrayList<>(services.keySet())) {
                if (services.get(type).get() instanceof IntentService) {
                    shadowOf(workerLooper((IntentService) services.get(type).get())).idle();
                    services.remove(type).destroy();
                    busy = true;
                }
            }
        } while (busy);
    }

    /** Lets playback time pass. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Records the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** The urls of a list's tracks, in order. */
    static List<String> urls(Playlist list) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            urls.add(list.getItemUrl(i));
        }
        return urls;
    }
}
