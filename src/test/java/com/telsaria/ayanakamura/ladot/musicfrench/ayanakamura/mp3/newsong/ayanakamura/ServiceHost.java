/*
 * Hosts the app's services inside Robolectric tests. Each host keeps one created instance per
 * service class in a map, so the binder handed to a screen's bindService and the service that
 * later gets start commands are the same object. Construction clears the shared
 * LocalBroadcastManager. bindServices must run before the screen under test binds.
 * runStartedServices drains Robolectric's queue of started intents, including any that services
 * start while running. For each one it runs the worker looper, then the main looper.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the services under Robolectric: hands the screens the real bound
 * services, and runs the services that the code starts, waiting for an IntentService's worker.
 */
final class ServiceHost {
    /**
     * The prefix that the tests build service actions, extras and broadcast names from.
     */
    static final String PACKAGE = "com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura";
    private final Application application;
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Only grows within one host, so the first start command gets id 1, the next 2, and so on.
     */
    private int startId;

    ServiceHost(Application application) {
        this.application = application;
        resetBroadcasts();
    }

    /**
     * Gives this test the fresh LocalBroadcastManager of a new process, so that services which
     * earlier tests left registered don't hear its broadcasts.
     */
    static void resetBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ex) {
            // If the field is missing, setup fails here rather than letting earlier tests'
            // receivers hear this test's broadcasts.
            throw new IllegalStateException(ex);
        }
    }

    /** Makes the screens' bindService calls connect to real AudioService and AudioCacheService instances. */
    ServiceHost bindServices() {
        bind(AudioService.class, PACKAGE + ".audio.action.START");
        bind(AudioCacheService.class, PACKAGE + ".AudioCache.action.START");
        return this;
    }

    private void bind(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, application, serviceClass);
        // onBind is called once, here, on the cached instance, so every bind for this intent gets
        // the same binder.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, serviceClass), service(serviceClass).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate only on the first request for a class; later calls return
            // this instance.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Runs every started service until none is left, and lets the main thread handle what they sent. */
    void runStartedServices() throws Exception {
        ShadowApplication shadowApplication = shadowOf(application);
        // getNextStartedService removes each intent it returns, so intents that services start
        // inside this loop are picked up too; the loop ends when the queue is empty.
        for (Intent intent = shadowApplication.getNextStartedService(); intent != null; intent = shadowApplication.getNextStartedService()) {
            // Started intents must name a component, since the class is read from it.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            Service service = service(serviceClass.asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                idleWorker((IntentService) service);
            }
            // Runs after each service so that its broadcasts reach receivers before the next
            // intent starts.
            idle();
        }
    }

    /** Waits until the IntentService's worker has handled every intent that it was given. */
    static void idleWorker(IntentService service) throws ReflectiveOperationException {
        Field worker = IntentService.class.getDeclaredField("mServiceLooper");
        worker.setAccessible(true);
        // Idling the worker's looper runs onHandleIntent for every queued intent on this thread
        // before the main looper is idled.
        shadowOf((Looper) worker.get(service)).idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
