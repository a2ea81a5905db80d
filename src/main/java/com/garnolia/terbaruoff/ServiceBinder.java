/*
 * Wraps a service object in a Binder so that a client in the same process that binds gets that
 * exact object back through getService.
 */
package com.garnolia.terbaruoff;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in this process.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
