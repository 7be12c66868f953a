package com.alroria.maha;

import android.app.Service;
import android.os.Binder;

/**
 * Binder returned by the app's local services. A bound client casts getService() to the service
 * class it bound to.
 */
final class ServiceBinder extends Binder {
    private final Service service;

    ServiceBinder(Service service) {
        this.service = service;
    }

    final Service getService() {
        return service;
    }
}
