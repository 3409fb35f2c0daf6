// Stand-in for the Shizuku server (a host program that runs with shell rights and starts user
// services). It is handed to the app with Shizuku.onBinderReceived, attaches the app, grants the
// permission on request as a user tapping Allow would, creates the named user service class in
// this process, forwards ShizukuBinderWrapper's transactions and destroys removed services.
package stubs.shizuku;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;
import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

public final class ShizukuServerStub extends IShizukuService.Stub {
    private static final int SHELL_UID = 2000;

    private static final class UserService {
        final IBinder binder;
        final List<IShizukuServiceConnection> connections = new ArrayList<>();

        UserService(IBinder binder) { this.binder = binder; }
    }

    private final Context context;
    private final Map<String, UserService> services = new HashMap<>();
    private IShizukuApplication application;
    private volatile boolean granted;
    private volatile int hungTransactions;
    private volatile int createdServices;

    private ShizukuServerStub(Context context) {
        this.context = context;
    }

    /** Starts the server and hands its binder to the app, as Shizuku does for a running app. */
    public static ShizukuServerStub install(Context context) {
        ShizukuServerStub server = new ShizukuServerStub(context.getApplicationContext());
        Shizuku.onBinderReceived(server, context.getPackageName());
        return server;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != ShizukuApiConstants.BINDER_TRANSACTION_transact) return super.onTransact(code, data, reply, flags);
        // ShizukuBinderWrapper: token, target binder, code, flags, then the original parcel.
        data.enforceInterface(ShizukuApiConstants.BINDER_DESCRIPTOR);
        if (hungTransactions > 0) {
            hungTransactions--;
            hang();
        }
        IBinder target = data.readStrongBinder();
        int targetCode = data.readInt();
        int targetFlags = data.readInt();
        Parcel forwarded = Parcel.obtain();
        try {
            forwarded.appendFrom(data, data.dataPosition(), data.dataAvail());
            forwarded.setDataPosition(0);
            return target.transact(targetCode, forwarded, reply, targetFlags);
        } finally {
            forwarded.recycle();
        }
    }

    @Override
    public void attachApplication(IShizukuApplication app, Bundle args) throws RemoteException {
        application = app;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, SHELL_UID);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, ShizukuApiConstants.SERVER_VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0");
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false);
        app.bindApplication(reply);
    }

    @Override
    public boolean checkSelfPermission() { return granted; }

    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        granted = true;
        Bundle result = new Bundle();
        result.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
        if (application != null) application.dispatchRequestPermissionResult(requestCode, result);
    }

    @Override
    public synchronized int addUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
        String className = component(args).getClassName();
        UserService service = services.get(className);
        if (service == null) {
            if (args.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_NO_CREATE, false)) return -1;
            service = new UserService(create(className));
            createdServices++;
            services.put(className, service);
        }
        service.connections.add(connection);
        connection.connected(service.binder);
        return 0;
    }

    @Override
    public synchronized int removeUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
        String className = component(args).getClassName();
        if (!args.getBoolean(ShizukuApiConstants.USER_SERVICE_ARG_REMOVE, false)) {
            UserService service = services.get(className);
            if (service != null) service.connections.remove(connection);
            return 0;
        }
        kill(services.remove(className));
        return 0;
    }

    /** The user service process dies: the service is destroyed and its connections hear died(). */
    public synchronized void killUserServices() throws RemoteException {
        for (UserService service : new ArrayList<>(services.values())) kill(service);
        services.clear();
    }

    /** The next count forwarded calls hang, as a stuck user service does, until their caller gives up. */
    public void hangNextTransactions(int count) {
        hungTransactions = count;
    }

    public int createdServices() {
        return createdServices;
    }

    private static void hang() throws RemoteException {
        try {
            Thread.sleep(30_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new RemoteException("user service does not answer");
    }

    private static void kill(UserService service) throws RemoteException {
        if (service == null) return;
        Parcel data = Parcel.obtain();
        try {
            service.binder.transact(ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
        for (IShizukuServiceConnection each : service.connections) each.died();
    }

    @SuppressWarnings("deprecation")
    private static ComponentName component(Bundle args) {
        return args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
    }

    /** The service's Context constructor if it has one, else its no-argument constructor. */
    private IBinder create(String className) throws RemoteException {
        try {
            Class<?> serviceClass = Class.forName(className, true, context.getClassLoader());
            try {
                return (IBinder) serviceClass.getConstructor(Context.class).newInstance(context);
            } catch (NoSuchMethodException e) {
                return (IBinder) serviceClass.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new RemoteException("cannot create " + className + ": " + e);
        }
    }

    @Override public int getVersion() { return ShizukuApiConstants.SERVER_VERSION; }
    @Override public int getUid() { return SHELL_UID; }
    @Override public int checkPermission(String permission) { return 0; }
    @Override public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) { throw new UnsupportedOperationException(); }
    @Override public String getSELinuxContext() { return "u:r:shell:s0"; }
    @Override public String getSystemProperty(String name, String defaultValue) { return defaultValue; }
    @Override public void setSystemProperty(String name, String value) {}
    @Override public boolean shouldShowRequestPermissionRationale() { return false; }
    @Override public void exit() {}
    @Override public void attachUserService(IBinder binder, Bundle options) {}
    @Override public void dispatchPackageChanged(Intent intent) {}
    @Override public boolean isHidden(int uid) { return false; }
    @Override public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {}
    @Override public int getFlagsForUid(int uid, int mask) { return 0; }
    @Override public void updateFlagsForUid(int uid, int mask, int value) {}
}
