/*
 * Binder interface for a remote play service: start a session with a token, send typed commands,
 * read property values and register a callback.
 */
package com.rennevik.remoteplay;

import android.os.IInterface;
import android.os.RemoteException;
import com.rennevik.remote.RemoteCallback;

public interface RemotePlayService  extends IInterface {
	
	void startSession(String token) throws RemoteException;
	boolean dispatchCommand(String type, String param) throws RemoteException;
	String queryValue(String property) throws RemoteException;
	void registerCallback(RemoteCallback callback) throws RemoteException;
	
}
