/*
 * Binder that holds its service only weakly, so a client keeping the binder does not keep the
 * service object alive; get() may then return null.
 */
package com.mivorio.dev430593.app476307;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services. Clients get the service through serviceReference.get().
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
