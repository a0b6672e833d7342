package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * The provider MemoizedProvider builds its instance through.
 */
final class zzk {
    static Provider zza(ComponentFactory factory, ComponentContainer container) {
        return () -> MemoizedProvider.createInstance(factory, container);
    }
}
