package com.google.firebase.components;

import com.google.firebase.events.Event;

import java.util.Map;

/**
 * The task EventBus.publish hands to a subscriber's executor.
 */
final class zzi {
    static Runnable zza(Map.Entry entry, Event event) {
        return () -> EventBus.dispatch(entry, event);
    }
}
