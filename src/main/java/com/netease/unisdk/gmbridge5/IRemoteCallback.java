/*
 * Defines a one-method Binder interface, call(String), that delivers a string across processes.
 * Stub is the receiving side: its onTransact checks the descriptor, reads the string and invokes
 * call. Proxy is the sending side: it writes the descriptor and the string into a Parcel and
 * transacts. asInterface connects the two, returning the local object within one process and a
 * Proxy otherwise.
 */
package com.netease.unisdk.gmbridge5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 跨进程回调通信接口。
 */
public interface IRemoteCallback extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IRemoteCallback {
        /**
         * The proxy writes this first and enforceInterface checks it on receipt, so both sides
         * must use the same descriptor.
         */
        private static final java.lang.String DESCRIPTOR = "com.netease.unisdk.gmbridge5.IRemoteCallback";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.netease.unisdk.gmbridge5.IRemoteCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from this process already holds the Stub attached in the constructor, so
            // that Stub is returned directly and no Parcel is used.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteCallback))) {
                return ((IRemoteCallback) iin);
            }
            return new IRemoteCallback.Stub.Proxy(obj);
        }

        /**
         * The transaction code both sides agree on for call; changing it on one side only breaks
         * dispatch.
         */
        static final int TRANSACTION_call = (IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_call: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // The string is read from the position where the proxy wrote it.
                    _arg0 = data.readString();
                    this.call(_arg0);
                    // Writing no exception lets the proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRemoteCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void call(String param) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(param);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_call, _data, _reply, 0);
                    // A false status means the transaction was not handled; a registered default
                    // implementation then receives the call locally.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().call(param);
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Parcels are recycled in finally, so they return to the pool even when
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static IRemoteCallback sDefaultImpl;
        }

        public static boolean setDefaultImpl(IRemoteCallback impl) {
            // Only the first non-null implementation is kept; later calls return false and leave
            // it unchanged.
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRemoteCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    public class Default implements IRemoteCallback {
        @Override
        public void call(java.lang.String param) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    public void call(String param) throws RemoteException;
}
