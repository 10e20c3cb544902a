/*
 * Sets the bridge's service field when the bind completes and registers the bridge's callback so
 * commands flow back; on disconnect it clears the field so bridge calls log and return defaults.
 * If registration fails the service stays set, but no commands arrive.
 */
package com.rennevik.main;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.rennevik.remoteplay.RemotePlayServiceStub;

final class RemotePlayConnection implements ServiceConnection {

	private RemotePlayBridge bridge;

	RemotePlayConnection(RemotePlayBridge bridge) {
		this.bridge = bridge;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		this.bridge.service = RemotePlayServiceStub.asInterface(service);

		try {
			this.bridge.service.registerCallback(this.bridge.callback);
		} catch (RemoteException e) {
			Log.e("JSRemotePlay", "mRPService setCallback failed!");
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		Log.e("JSRemotePlay", "RPService has disconnected");
		this.bridge.service = null;
	}

}
