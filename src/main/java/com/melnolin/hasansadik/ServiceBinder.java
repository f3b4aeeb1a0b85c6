/*
 * Binder holding only a weak reference to the service, so callers must handle get() returning
 * null.
 */
package com.melnolin.hasansadik;

import android.os.Binder;

import java.lang.ref.WeakReference;

class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
