package com.galberia.wizkidnyimbozotempya;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the services that the code under test starts: each one asked for runs
 * on its own worker, as on a device, while the main thread delivers what they post.
 */
final class StartedServices {
    /**
     * One instance per service class, built on its first start and reused afterwards, so later
     * intents reach the same service and worker, as on a device.
     */
    final Map<String, Service> started = new HashMap<String, Service>();
    /** The actions of the intents run, in order. */
    final List<String> actions = new ArrayList<String>();

    void run() {
        Intent intent;
        // Services started while earlier intents are handled join the queue and are picked up by
        // this same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service worker = started.get(name);
            if (worker == null) {
                try {
                    // The cast admits only IntentService subclasses, and create() runs onCreate
                    // once.
                    worker = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create().get();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                started.put(name, worker);
            }
            actions.add(intent.getAction());
            // The start id is always 1.
            worker.onStartCommand(intent, 0, 1);
        }
    }

    void waitFor(BooleanSupplier condition, Object whatHappened) throws InterruptedException {
        // Polls every 10 ms for up to 10 000 ms, idling the main looper before each check so the
        // services' posts are delivered.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            run();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out; " + whatHappened);
    }

    /**
     * For an IntentService, onDestroy quits its worker thread.
     */
    void destroy() {
        for (Service worker : started.values()) {
            worker.onDestroy();
        }
    }
}
