/*
 * Lets a bound client in the same process reach the service object itself.
 */
package com.miritix.amakyedede;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind, so a bound client can call the service directly. The
 * service is held weakly, so a client that keeps the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * serviceRef.get() returns null once the service has been collected, so callers must check for
     * null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
