/*
 * Gives a bound client the service through a weak reference, so the client must check get() for
 * null.
 */
package com.mivorio.dev413647.app993834;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of this app's local services: a bound screen takes the service itself from serviceRef.
 * The reference is weak so a binder kept by the system does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
