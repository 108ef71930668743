package com.galberia.wizkidnyimbozotempya;

import android.os.Binder;

/**
 * Returned by a service's onBind, so that a bound client of this process reaches the service.
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
