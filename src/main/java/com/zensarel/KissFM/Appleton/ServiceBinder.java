package com.zensarel.KissFM.Appleton;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client; it leads back to the service without keeping it alive.
 */
final class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
