/*
 * Client-side Binder proxy for the remote play interface. Each method writes the interface
 * descriptor and its arguments into a parcel, makes a blocking transaction on the wrapped binder,
 * rethrows any exception the service wrote, then reads the result. Transaction codes 1 to 4 must
 * match the stub's dispatch.
 */
package com.rennevik.remoteplay;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import com.rennevik.remote.RemoteCallback;

final class RemotePlayServiceProxy implements RemotePlayService {
	
	private IBinder remote;
	
	RemotePlayServiceProxy(IBinder remote) {
		this.remote = remote;
	}
	
	@Override
	public final void registerCallback(RemoteCallback listener) throws RemoteException {
		Parcel data;
		Parcel reply;
		data = Parcel.obtain();
		reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.rennevik.remoteplay.IRPService");
			// A null listener is sent as a null binder instead of failing here.
			data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
			remote.transact(2, data, reply, 0);
			reply.readException();
		} finally {
			// Both parcels go back to the pool even when the transaction throws.
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public final void startSession(String token) throws RemoteException {
		Parcel data;
		Parcel reply;
		data = Parcel.obtain();
		reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.rennevik.remoteplay.IRPService");
			data.writeString(token);
			remote.transact(1, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
	
	@Override
	public final boolean dispatchCommand(String type,  String param) throws RemoteException{
		Parcel data;
		Parcel reply;
		boolean res;
		data = Parcel.obtain();
		reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.rennevik.remoteplay.IRPService");
			data.writeString(type);
			data.writeString(param);
			remote.transact(3, data, reply, 0);
			reply.readException();
			// The service sends the boolean as an int, and any non-zero value reads as true.
			res =  0 != reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}
		return res;
	}
	
	@Override
	public final String queryValue(String key) throws RemoteException{
		Parcel data;
		Parcel reply;
		String res;
		data = Parcel.obtain();
		reply = Parcel.obtain();
		try{
			data.writeInterfaceToken("com.rennevik.remoteplay.IRPService");
			data.writeString(key);
			remote.transact(4, data, reply, 0);
			reply.readException();
			// Reached only after readException, so an error reply never yields a value.
			res = reply.readString();
		}finally{
			reply.recycle();
			data.recycle();
		}
		return res;
	}
	
	@Override
	public final IBinder asBinder() {
		return remote;
	}
	
}
