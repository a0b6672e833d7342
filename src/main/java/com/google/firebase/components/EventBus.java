/*
 * Routes each published event to the handlers subscribed for its class, each handler paired with
 * the executor that runs it. Until enablePublishingAndFlushPending is called, publish only queues
 * events; that call takes the queue under the lock and publishes each queued event again, in queue
 * order. After that, publish looks up the handlers for event.getType() and hands each one to its
 * executor. Subscribe and unsubscribe change the type map while holding the object lock, and
 * publish walks a type's handlers after releasing it.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * A central event bus where subscribers listen and publishers send events.
 * This class is thread safe.
 */
class EventBus implements Publisher, Subscriber {
    private final Executor executor;
    /**
     * Keyed by the exact class from event.getType(), so a handler for a supertype does not get
     * subtype events. The inner maps are ConcurrentHashMap, so the entry set that getHandlers
     * returns can be walked in publish after the lock is released, even while handlers are added
     * or removed.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType = new HashMap<>();
    /**
     * Non-null means events are still being queued. enablePublishingAndFlushPending sets it to null
     * once and nothing sets it back, so from then on publish delivers directly.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    EventBus(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        // The check and the add share the lock that enablePublishingAndFlushPending holds while it
        // takes the queue, so each event is either queued before the swap and flushed later, or
        // sees null and is delivered directly.
        synchronized (this) {
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }

        // Delivery runs outside the lock; if no handler is subscribed for the type, the set is
        // empty and the event is dropped.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
            entry.getValue().execute(() -> dispatch(entry, event));
        }
    }

    // Delivers an event to a single subscribed handler.
    @SuppressWarnings("unchecked")
    static void dispatch(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(
            Event<?> event) {
        Map<EventHandler<Object>, Executor> handlers = handlersByType.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }

        return handlers.entrySet();
    }

    @Override
    public synchronized <T> void subscribe(
            Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);

        // Keyed by handler, so subscribing the same handler again replaces its executor instead of
        // adding a second entry.
        if (!handlersByType.containsKey(type)) {
            handlersByType.put(type, new ConcurrentHashMap<>());
        }

        handlersByType.get(type).put((EventHandler<Object>) handler, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, executor, handler);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        if (!handlersByType.containsKey(type)) {
            return;
        }

        Map<EventHandler<Object>, Executor> handlers = handlersByType.get(type);
        handlers.remove(handler);
        // Drops a type's map once its last handler is removed, so no empty maps stay behind.
        if (handlers.isEmpty()) {
            handlersByType.remove(type);
        }
    }

    void enablePublishingAndFlushPending() {
        Queue<Event<?>> localPendingEvents = null;

        synchronized (this) {
            if (pendingEvents != null) {
                localPendingEvents = pendingEvents;
                pendingEvents = null;
            }
        }

        if (localPendingEvents != null) {
            // The queue was set to null above, so each publish here delivers directly instead of
            // queueing again.
            for (Event<?> event : localPendingEvents) {
                publish(event);
            }
        }
    }
}
