/*
 * Robolectric tests start Firebase through its init provider and check that the Publisher and
 * Subscriber it hands out are one EventBus. They then exercise EventBus and MemoizedProvider
 * directly. Runnable::run serves as the executor, so handlers run during publish and results can
 * be asserted right after.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Event;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Firebase started as Android starts it, with the app's own EventBus as its event bus. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseStartupTest {

    @Test
    public void firebaseRunsOnTheAppsEventBus() {
        // Removes any FirebaseApp left from an earlier test, so the provider creates the default
        // app afresh.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.garvetro.sm.firebaseinitprovider");
        FirebaseApp app = FirebaseApp.getInstance();
        Publisher publisher = app.get(Publisher.class);
        Subscriber subscriber = app.get(Subscriber.class);
        assertTrue(publisher instanceof EventBus);
        assertSame(publisher, subscriber);

        List<String> received = new ArrayList<>();
        // Only String events reach this handler; the Integer event below has no subscriber and is
        // dropped.
        subscriber.subscribe(String.class, Runnable::run, event -> received.add((String) event.getPayload()));
        publisher.publish(new Event<>(String.class, "hello"));
        publisher.publish(new Event<>(Integer.class, 1));
        // Immediate delivery shows that publishing is already enabled after startup.
        assertEquals(List.of("hello"), received);
    }

    @Test
    public void eventsWaitUntilPublishingIsEnabled() {
        EventBus bus = new EventBus(Runnable::run);
        List<Object> received = new ArrayList<>();
        bus.subscribe(String.class, event -> received.add(event.getPayload()));
        // Before enablePublishingAndFlushPending, events are held rather than delivered.
        bus.publish(new Event<>(String.class, "early"));
        assertTrue(received.isEmpty());

        bus.enablePublishingAndFlushPending();
        bus.publish(new Event<>(String.class, "late"));
        // Flushing delivers the held events first, in order, and new events then go straight
        // through.
        assertEquals(List.of("early", "late"), received);
    }

    @Test
    public void memoizedProviderBuildsOnceAndRetriesAfterAFailure() {
        AtomicInteger calls = new AtomicInteger();
        MemoizedProvider<String> provider = new MemoizedProvider<>(container -> {
            // The factory fails on its first call and succeeds on later ones; the lambda ignores
            // its container argument.
            if (calls.incrementAndGet() == 1) throw new IllegalStateException("not yet");
            return "instance " + calls.get();
        }, null);
        try {
            provider.get();
        } catch (IllegalStateException expected) {
            // the first build failed
        }
        assertEquals("instance 2", provider.get());
        assertEquals("instance 2", provider.get());
        // A failure is not cached: the second get builds again, and the third returns the cached
        // instance without calling the factory.
        assertEquals(2, calls.get());
    }
}
