/*
 * Wraps a service in a Binder for in-process binding. Clients call serviceRef.get() and must
 * handle null once the service has been collected.
 */
package com.mivorio.dev603083.app646781;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients. The reference is weak, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
