/*
 * Holds one final reference to the service, set at construction and returned unchanged by every
 * getService call.
 */
package com.bridedex.elking;

import android.os.Binder;

/**
 * The binder that a local service returns from onBind; a client in the same process reaches the
 * service through getService().
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
