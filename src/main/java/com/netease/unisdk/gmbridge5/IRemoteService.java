/*
 * Defines a Binder interface with two calls: register, which hands the other side an
 * IRemoteCallback for replies, and send, which delivers a string. Stub unpacks incoming
 * transactions and dispatches them to the abstract methods, while Proxy packs the arguments into
 * Parcels for the remote binder. asInterface returns the local Stub within one process and a Proxy
 * across processes, so callers see the same interface either way.
 */
package com.netease.unisdk.gmbridge5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 跨进程通信服务接口。
 */
public interface IRemoteService extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IRemoteService {
        /**
         * Must equal the descriptor on the other side; enforceInterface rejects a transaction
         * whose token differs.
         */
        private static final java.lang.String DESCRIPTOR = "com.netease.unisdk.gmbridge5.IRemoteService";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.netease.unisdk.gmbridge5.IRemoteService interface,
         * generating a proxy if needed.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteService))) {
                return ((IRemoteService) iin);
            }
            return new IRemoteService.Stub.Proxy(obj);
        }

        /**
         * Codes are assigned by position, register then send; both sides must agree, or calls
         * reach the wrong method.
         */
        static final int TRANSACTION_register = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_send = (IBinder.FIRST_CALL_TRANSACTION + 1);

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
                case TRANSACTION_register: {
                    data.enforceInterface(DESCRIPTOR);
                    IRemoteCallback _arg0;
                    // The callback arrives as a raw binder and is wrapped with
                    // IRemoteCallback.Stub.asInterface. This gives the caller's own object within
                    // one process or a Proxy for calling back across processes, and a null binder
                    // gives null.
                    _arg0 = IRemoteCallback.Stub.asInterface(data.readStrongBinder());
                    this.register(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_send: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    // Read in the order the proxy wrote: interface token first, then the string.
                    _arg0 = data.readString();
                    this.send(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling, which returns false for them.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IRemoteService {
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
            public void register(IRemoteCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback's binder crosses the process boundary; a null callback is
                    // sent as a null binder.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
                    // With no handler on the remote side and a default implementation set, the
                    // call is redone locally and the reply is not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().register(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void send(String param) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(param);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_send, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().send(param);
                        return;
                    }
                    // Rethrows any exception that the remote send reported back through the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public static IRemoteService sDefaultImpl;
        }

        public static boolean setDefaultImpl(IRemoteService impl) {
            // The first non-null implementation wins; a later call returns false without replacing
            // it.
            if (Stub.Proxy.sDefaultImpl == null && impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRemoteService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method is a no-op and asBinder returns null, so passing this to setDefaultImpl makes
     * unhandled calls do nothing.
     */
    public class Default implements IRemoteService {
        @Override
        public void register(IRemoteCallback callback) throws RemoteException {
        }

        @Override
        public void send(java.lang.String param) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    public void register(IRemoteCallback callback) throws RemoteException;

    public void send(String param) throws RemoteException;
}
