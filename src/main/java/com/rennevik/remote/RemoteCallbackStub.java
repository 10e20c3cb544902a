/*
 * Server side of the callback binder. asInterface returns the local object when the binder lives
 * in this process, and a proxy otherwise; null gives null. onTransact answers the descriptor query
 * and decodes transaction 1 into onRemotePlayCmd.
 */
package com.rennevik.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteCallbackStub extends Binder implements RemoteCallback {
	static final String DESCRIPTOR = "com.rennevik.remoteplay.IRPCallback";

	public static RemoteCallback asInterface(IBinder obj)
	{
		if (obj == null) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (iin != null && iin instanceof RemoteCallback) {
			return (RemoteCallback) iin;
		}
		return new RemoteCallbackProxy(obj);
	}

	@Override
	public final IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

		switch(code)
		{
			case INTERFACE_TRANSACTION :
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case 1: // onRemotePlayCmd
			{
				// Throws when the parcel's token is not DESCRIPTOR, which the proxy always writes.
				data.enforceInterface(DESCRIPTOR);
				String cmd = data.readString();
				onRemotePlayCmd(cmd);
				reply.writeNoException();
				return true;
			}
		}
		// Any other code gets Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
}
