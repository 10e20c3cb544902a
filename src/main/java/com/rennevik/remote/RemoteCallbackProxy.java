/*
 * Client side of the callback: writes the descriptor token and the command into a parcel and sends
 * it as transaction 1 for the stub's onTransact to decode.
 */
package com.rennevik.remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class RemoteCallbackProxy implements RemoteCallback {

	private IBinder remote;

	RemoteCallbackProxy(IBinder remote) {
		this.remote = remote;
	}

	@Override
	public final void onRemotePlayCmd(String cmd) throws RemoteException {
		Parcel data;
		Parcel reply;
		data = Parcel.obtain();
		reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(RemoteCallbackStub.DESCRIPTOR);
			data.writeString(cmd);
			remote.transact(1, data, reply, 0);
			// Rethrows any exception the other side wrote; finally recycles both parcels even when
			// transact throws.
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public final IBinder asBinder() {
		return remote;
	}

}
