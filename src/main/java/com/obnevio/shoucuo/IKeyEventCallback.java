/*
 * Defines a Binder interface with a single one-way call that carries one text line from another
 * process to a receiver. `Stub` is the receiving side. `asInterface` returns the object itself
 * when it lives in the same process. Otherwise it wraps the `IBinder` in a `Proxy`, which writes
 * the interface token and the string into a `Parcel` and sends it without waiting for an answer.
 * `onTransact` checks the token and reads the string back.
 */
package com.obnevio.shoucuo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKeyEventCallback extends IInterface {
    abstract class Stub extends Binder implements IKeyEventCallback {
        /**
         * The `Proxy` and `onTransact` must use the same code. The value 1 equals
         * `IBinder.FIRST_CALL_TRANSACTION`.
         */
        static final int TRANSACTION_onLine = 1;

        public Stub() {
            // Registers this object under `DESCRIPTOR`, so `queryLocalInterface` in `asInterface`
            // finds it when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IKeyEventCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // This is non-null only for a same-process binder, which is then called directly
            // without any parceling.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IKeyEventCallback) {
                return (IKeyEventCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onLine) {
                // `enforceInterface` throws when the caller's token differs from `DESCRIPTOR`, so
                // a parcel built for another interface is never read as a line.
                data.enforceInterface(DESCRIPTOR);
                onLine(data.readString());
                return true;
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes this stub does not know fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IKeyEventCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onLine(String line) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(line);
                    // With a null reply and `FLAG_ONEWAY`, `transact` returns once the call is
                    // queued, so exceptions thrown by the receiver never reach this caller.
                    mRemote.transact(Stub.TRANSACTION_onLine, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in `finally` returns the parcel to the pool even when `transact`
                    // throws.
                    data.recycle();
                }
            }
        }
    }

    String DESCRIPTOR = "com.obnevio.shoucuo.IKeyEventCallback";

    void onLine(String line) throws RemoteException;
}
