package com.mivorio.dev455392.app986883;

import android.os.Binder;

/**
 * Binder for a service bound from within the app: hands the client the service itself.
 */
class ServiceBinder<T> extends Binder
{
	private final T service;

	ServiceBinder(T service)
	{
		this.service = service;
	}

	T getService()
	{
		return service;
	}
}
