package com.mivorio.dev230101.app311123;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients. It holds the service weakly, so a client that
 * keeps the binder after the service is destroyed does not keep the service alive; callers read
 * the service through serviceRef.get() and get null once it is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
