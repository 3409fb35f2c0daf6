/*
 * Defines a Binder interface with a single one-way call that reports one touch as an action, a
 * pointer id and an x, y pair. `Stub` is the receiving side. `asInterface` hands back the local
 * object in-process, and otherwise wraps the binder in a `Proxy`. The `Proxy` writes the token and
 * the four values in a fixed order and sends them without waiting. `onTransact` reads them back in
 * that same order before calling `onTouch`.
 */
package com.obnevio.shoucuo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITouchEventCallback extends IInterface {
    abstract class Stub extends Binder implements ITouchEventCallback {
        static final int TRANSACTION_onTouch = 1;

        public Stub() {
            // Registers under `DESCRIPTOR` so `asInterface` can find this object through
            // `queryLocalInterface` in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ITouchEventCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Non-null only when the binder lives in this process; the caller then gets the object
            // itself and no parcel is built.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITouchEventCallback) {
                return (ITouchEventCallback) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onTouch) {
                // A parcel whose token is not `DESCRIPTOR` makes `enforceInterface` throw before
                // any value is read.
                data.enforceInterface(DESCRIPTOR);
                // The read order must match the `Proxy`'s write order: int action, int pointerId,
                // float x, float y. If the two differ, every field is misread.
                int action = data.readInt();
                int pointerId = data.readInt();
                float x = data.readFloat();
                float y = data.readFloat();
                onTouch(action, pointerId, x, y);
                return true;
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ITouchEventCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onTouch(int action, int pointerId, float x, float y) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(action);
                    data.writeInt(pointerId);
                    data.writeFloat(x);
                    data.writeFloat(y);
                    // Null reply plus `FLAG_ONEWAY` means the sender does not block on the
                    // receiver and never sees its exceptions.
                    mRemote.transact(Stub.TRANSACTION_onTouch, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel goes back to the pool even if `transact` throws.
                    data.recycle();
                }
            }
        }
    }

    String DESCRIPTOR = "com.obnevio.shoucuo.ITouchEventCallback";

    /**
     * action is a MotionEvent.ACTION_DOWN, ACTION_MOVE or ACTION_UP; x and y are screen fractions.
     */
    void onTouch(int action, int pointerId, float x, float y) throws RemoteException;
}
