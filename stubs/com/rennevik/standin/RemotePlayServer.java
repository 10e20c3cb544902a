package com.rennevik.standin;

import android.os.IBinder;
import android.os.RemoteException;

import com.rennevik.remote.RemoteCallback;
import com.rennevik.remoteplay.RemotePlayServiceStub;

import java.util.HashMap;

/**
 * Stand-in for the remote-play service of another app on the device (intent action
 * com.rennevik.remoteplay.RPService). It keeps dispatched values, answers queries with them, and
 * passes a session's params back to the registered callback as a remote controller's command.
 */
public final class RemotePlayServer extends RemotePlayServiceStub {
	private final HashMap<String, String> values = new HashMap<String, String>();
	private RemoteCallback callback;

	@Override
	public final void startSession(String params) throws RemoteException {
		if (callback != null) {
			callback.onRemotePlayCmd(params);
		}
	}

	@Override
	public final boolean dispatchCommand(String key, String value) {
		values.put(key, value);
		return true;
	}

	@Override
	public final String queryValue(String key) {
		return values.get(key);
	}

	@Override
	public final void registerCallback(RemoteCallback callback) {
		this.callback = callback;
	}

	@Override
	public final IBinder asBinder() {
		return this;
	}
}
