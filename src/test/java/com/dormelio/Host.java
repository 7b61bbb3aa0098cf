package com.dormelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, which creates no services itself: it creates
 * each service the app starts or binds once, delivers every started intent to it, hands bound
 * clients the service's own binder, mounts external storage, tells the media player what a data
 * source holds and runs the stand-in media server. The app's own code decides what to start and
 * bind.
 */
final class Host {
    static final int TRACK_MILLIS = 1000;
    private static MediaServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * The data sources the app gave its media players, in order.
     */
    final List<DataSource> sources = new ArrayList<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    ActivityController<Audioplayer_1605877251_619a831663> controller;
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startServer();
        // What the app binds: the player with its START action, and the audio cache.
        bindable(new Intent("com.dormelio.soundboard.action.START", null, app, SoundboardService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    static synchronized MediaServer startServer() {
        if (server == null) {
            try {
                server = new MediaServer(MediaServer.PORT, new File("stubs/media"), "radio.wav").start();
            } catch (BindException e) {
                throw new IllegalStateException("port " + MediaServer.PORT + " is taken", e);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Opens the launcher's activity, as Android does from the launcher, and runs what it starts.
     */
    Audioplayer_1605877251_619a831663 launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audioplayer_1605877251_619a831663.class, launch).setup();
        pump();
        return controller.get();
    }

    void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.get(type);
    }

    private Service service(ComponentName component) {
        try {
            Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main thread's work and delivers each intent started meanwhile, until none is left.
     */
    void pump() {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists bound intents with the started ones; a bind starts nothing.
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Pumps until the condition holds, while the services' own threads work; 15 s at most.
     */
    boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Ends the app's process: its services are destroyed and the statics of the app's classes
     * forgotten, as a new process would have them.
     */
    void close() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        pump();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        pump();
        clearStatic(AudioCacheService.class, "cacheMaps");
        clearStatic(Audioplayer_1605877251_619a831663_PlaylistManager.class, "currentPlaylist");
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
