/*
 * Hands bound clients a weak handle to the service. A client must call get on serviceReference and
 * handle null once the service has been collected.
 */
package com.jalterix.meditasimusikaudio;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out. It holds the service weakly, so a client that keeps the
 * binder does not keep the service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {

	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<>(service);
	}
}
