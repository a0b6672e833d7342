/*
 * Wraps a component factory so that its instance is built on the first get and returned by every
 * later call. It uses double-checked locking on volatile fields with a private sentinel, so a null
 * from the factory is cached too.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class MemoizedProvider<T> implements Provider<T> {
    private static final Object UNINITIALIZED = new Object();

    private volatile Object instance = UNINITIALIZED;
    private volatile Provider<T> provider;

    @SuppressWarnings("unchecked")
    MemoizedProvider(ComponentFactory<T> factory, ComponentContainer container) {
        provider = () -> (T) createInstance(factory, container);
    }

    // Creates the component instance from its factory.
    @SuppressWarnings("unchecked")
    static Object createInstance(ComponentFactory factory, ComponentContainer container) {
        return factory.create(container);
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T get() {
        Object result = instance;
        // The unlocked read is the fast path; the second check under the lock stops two threads
        // that both saw the sentinel from creating two instances. If the factory throws, the
        // sentinel and provider stay, so the next get tries again.
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;

                if (result == UNINITIALIZED) {
                    result = provider.get();
                    instance = result;
                    // We no longer need to keep a reference to provider.
                    provider = null;
                }
            }
        }
        return (T) result;
    }
}
