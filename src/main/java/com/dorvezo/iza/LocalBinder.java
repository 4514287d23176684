/*
 * Lets a bound client in the same process reach the service object without the binder keeping that
 * object alive.
 */
package com.dorvezo.iza;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder handed out by AudioService and AudioCacheService. The service is held weakly,
 * so serviceRef.get() may yield null once the service is gone.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
