package com.obnevio.shoucuo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IShizukuShellService extends IInterface {
    abstract class Stub extends Binder implements IShizukuShellService {
        static final int TRANSACTION_heartbeat = 1;
        static final int TRANSACTION_exec = 2;
        static final int TRANSACTION_touchDown = 3;
        static final int TRANSACTION_touchMove = 4;
        static final int TRANSACTION_touchUp = 5;
        static final int TRANSACTION_cancelAllTouches = 6;
        static final int TRANSACTION_startTouchCapture = 7;
        static final int TRANSACTION_updateTouchCapture = 8;
        static final int TRANSACTION_stopTouchCapture = 9;
        static final int TRANSACTION_startKeyMonitor = 10;
        static final int TRANSACTION_stopKeyMonitor = 11;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IShizukuShellService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IShizukuShellService) {
                return (IShizukuShellService) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code >= FIRST_CALL_TRANSACTION && code <= 0xffffff) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_heartbeat: {
                    long nonce = data.readLong();
                    long result = heartbeat(nonce);
                    reply.writeNoException();
                    reply.writeLong(result);
                    return true;
                }
                case TRANSACTION_exec: {
                    String script = data.readString();
                    String output = exec(script);
                    reply.writeNoException();
                    reply.writeString(output);
                    return true;
                }
                case TRANSACTION_touchDown: {
                    float x = data.readFloat();
                    float y = data.readFloat();
                    int id = touchDown(x, y);
                    reply.writeNoException();
                    reply.writeInt(id);
                    return true;
                }
                case TRANSACTION_touchMove: {
                    int id = data.readInt();
                    float x = data.readFloat();
                    float y = data.readFloat();
                    boolean result = touchMove(id, x, y);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_touchUp: {
                    int id = data.readInt();
                    float x = data.readFloat();
                    float y = data.readFloat();
                    boolean result = touchUp(id, x, y);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_cancelAllTouches:
                    cancelAllTouches();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startTouchCapture: {
                    int width = data.readInt();
                    int height = data.readInt();
                    int rotation = data.readInt();
                    ITouchEventCallback callback = ITouchEventCallback.Stub.asInterface(data.readStrongBinder());
                    boolean result = startTouchCapture(width, height, rotation, callback);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_updateTouchCapture: {
                    int width = data.readInt();
                    int height = data.readInt();
                    int rotation = data.readInt();
                    updateTouchCapture(width, height, rotation);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopTouchCapture:
                    stopTouchCapture();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startKeyMonitor: {
                    IKeyEventCallback callback = IKeyEventCallback.Stub.asInterface(data.readStrongBinder());
                    startKeyMonitor(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopKeyMonitor:
                    stopKeyMonitor();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IShizukuShellService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public long heartbeat(long nonce) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(nonce);
                    mRemote.transact(Stub.TRANSACTION_heartbeat, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String exec(String script) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(script);
                    mRemote.transact(Stub.TRANSACTION_exec, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int touchDown(float x, float y) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeFloat(x);
                    data.writeFloat(y);
                    mRemote.transact(Stub.TRANSACTION_touchDown, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean touchMove(int pointerId, float x, float y) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pointerId);
                    data.writeFloat(x);
                    data.writeFloat(y);
                    mRemote.transact(Stub.TRANSACTION_touchMove, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean touchUp(int pointerId, float x, float y) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(pointerId);
                    data.writeFloat(x);
                    data.writeFloat(y);
                    mRemote.transact(Stub.TRANSACTION_touchUp, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelAllTouches() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_cancelAllTouches, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean startTouchCapture(int width, int height, int rotation, ITouchEventCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(rotation);
                    data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_startTouchCapture, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateTouchCapture(int width, int height, int rotation) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(width);
                    data.writeInt(height);
                    data.writeInt(rotation);
                    mRemote.transact(Stub.TRANSACTION_updateTouchCapture, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopTouchCapture() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopTouchCapture, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startKeyMonitor(IKeyEventCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_startKeyMonitor, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopKeyMonitor() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopKeyMonitor, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    class Default implements IShizukuShellService {
        @Override
        public long heartbeat(long nonce) throws RemoteException {
            return 0L;
        }

        @Override
        public String exec(String script) throws RemoteException {
            return null;
        }

        @Override
        public int touchDown(float x, float y) throws RemoteException {
            return 0;
        }

        @Override
        public boolean touchMove(int pointerId, float x, float y) throws RemoteException {
            return false;
        }

        @Override
        public boolean touchUp(int pointerId, float x, float y) throws RemoteException {
            return false;
        }

        @Override
        public void cancelAllTouches() throws RemoteException {
        }

        @Override
        public boolean startTouchCapture(int width, int height, int rotation, ITouchEventCallback callback) throws RemoteException {
            return false;
        }

        @Override
        public void updateTouchCapture(int width, int height, int rotation) throws RemoteException {
        }

        @Override
        public void stopTouchCapture() throws RemoteException {
        }

        @Override
        public void startKeyMonitor(IKeyEventCallback callback) throws RemoteException {
        }

        @Override
        public void stopKeyMonitor() throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    String DESCRIPTOR = "com.obnevio.shoucuo.IShizukuShellService";

    long heartbeat(long nonce) throws RemoteException;

    String exec(String script) throws RemoteException;

    int touchDown(float x, float y) throws RemoteException;

    boolean touchMove(int pointerId, float x, float y) throws RemoteException;

    boolean touchUp(int pointerId, float x, float y) throws RemoteException;

    void cancelAllTouches() throws RemoteException;

    boolean startTouchCapture(int width, int height, int rotation, ITouchEventCallback callback) throws RemoteException;

    void updateTouchCapture(int width, int height, int rotation) throws RemoteException;

    void stopTouchCapture() throws RemoteException;

    void startKeyMonitor(IKeyEventCallback callback) throws RemoteException;

    void stopKeyMonitor() throws RemoteException;
}
