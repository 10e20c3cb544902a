/*
 * Binder interface with one call that carries a remote play command string.
 */
package com.rennevik.remote;

import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteCallback extends IInterface {

	void onRemotePlayCmd(String cmd) throws RemoteException;

}
