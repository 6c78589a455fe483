/*
 * A test seeds the map with services it built itself; pump drains Robolectric's recorded start
 * queue into them or into new instances, and await interleaves pump with looper idles, so start
 * requests made while earlier ones are handled get served too.
 */
package com.quarevio.ali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: Robolectric only records startService; this starts each recorded service, one
 * instance a class as on Android, and hands it the intent. IntentServices then work on their own
 * threads.
 */
final class Services {
    final Map<String, Service> running = new HashMap<String, Service>();
    /**
     * Shared across all services; the first id is 1.
     */
    private int startId;

    Services(Service... started) {
        for (Service service : started) {
            running.put(service.getClass().getName(), service);
        }
    }

    /** Starts the services the app asked for; true when there was any. */
    boolean pump() {
        boolean any = false;
        Intent intent;
        // getNextStartedService removes the intent it returns, so each request is served once;
        // null ends the loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                continue; // Robolectric lists a bindService intent with the started ones.
            }
            any = true;
            Service service = running.get(name);
            if (service == null) {
                try {
                    // Built and created on its first request only.
                    service = (Service) Robolectric.buildService((Class) Class.forName(name)).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                running.put(name, service);
            }
            // For an IntentService this queues the intent to its worker thread.
            service.onStartCommand(intent, 0, ++startId);
        }
        return any;
    }

    /** Starts what is asked for and idles the main looper until the condition holds. */
    void await(BooleanSupplier condition) {
        Broadcasts.await(() -> {
            pump();
            return condition.getAsBoolean();
        });
    }
}
