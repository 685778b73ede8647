package com.selvizo.com;

import android.os.Binder;

/**
 * Binder returned by {@link AudioCacheService#onBind}: hands a bound client the service.
 */
public class AudioCacheBinder<T> extends Binder {

    private final T service;

    public AudioCacheBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    } // getService()

} // AudioCacheBinder
