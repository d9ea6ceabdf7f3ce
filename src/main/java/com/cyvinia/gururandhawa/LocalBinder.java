package com.cyvinia.gururandhawa;

import android.os.Binder;

/**
 * Binder for clients in this process: it hands over the service itself.
 */
public class LocalBinder<S> extends Binder {

    private final S service;

    public LocalBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
