package com.melvonix.exchange;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's binds: Robolectric hands every bind one binder, set for all of them. Here a bind
 * reaches the service that its intent names, and only that one; the device (Device) makes the
 * service if it is not running, and an unbind may end a service that no longer has a reason to
 * run.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {
	@Override
	@Implementation
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		if (Device.current != null && !Device.current.bind(intent, connection)) {
			return false;
		}
		return super.bindService(intent, connection, flags);
	}

	@Override
	@Implementation
	protected void unbindService(ServiceConnection connection) {
		super.unbindService(connection);
		if (Device.current != null) {
			Device.current.unbind(connection);
		}
	}
}
