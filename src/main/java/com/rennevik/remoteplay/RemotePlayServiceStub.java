/*
 * Server-side Binder base for the remote play interface. asInterface returns the local object when
 * the binder reports one for the descriptor and otherwise wraps the binder in the proxy.
 * onTransact checks the descriptor, unpacks each call's arguments, invokes the abstract method and
 * writes the reply. Subclasses supply the four service methods.
 */
package com.rennevik.remoteplay;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import com.rennevik.remote.RemoteCallback;
import com.rennevik.remote.RemoteCallbackStub;

public abstract class RemotePlayServiceStub  extends Binder implements RemotePlayService{
	private static final String DESCRIPTOR = "com.rennevik.remoteplay.IRPService";
	
	public static RemotePlayService asInterface(IBinder obj)
	{
		if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (iin != null && iin instanceof RemotePlayService) {
            return (RemotePlayService) iin;
        }
        return new RemotePlayServiceProxy(obj);
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

		switch(code)
		{
			// Answers the descriptor query without checking an interface token.
			case  INTERFACE_TRANSACTION :
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case 1: // startSession
			{
				// enforceInterface throws when the token is not this descriptor, before any
				// argument is read.
				data.enforceInterface(DESCRIPTOR);
				String token = data.readString();
				startSession(token);
				reply.writeNoException();
				return true;
			}
			case 2: // registerCallback
			{
				data.enforceInterface(DESCRIPTOR);
				RemoteCallback callback = RemoteCallbackStub.asInterface(data.readStrongBinder());
				this.registerCallback(callback);
				reply.writeNoException();
				return true;
			}
			case 3: // dispatchCommand
			{
				data.enforceInterface(DESCRIPTOR);
				String type = data.readString();
				String param = data.readString();
				boolean _result = dispatchCommand(type, param);
				reply.writeNoException();
				// The boolean goes over as 1 or 0, matching the proxy's non-zero test.
				reply.writeInt(((_result)?(1):(0)));
				return true;
			}
			case 4: // queryValue
			{
				data.enforceInterface(DESCRIPTOR);
				String property = data.readString();
				String value = queryValue(property);
				reply.writeNoException();
				reply.writeString(value);
				return true;
			}
		}
		// Unknown codes fall through to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
}
