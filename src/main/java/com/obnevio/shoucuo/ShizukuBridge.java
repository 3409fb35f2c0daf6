/*
 * Keeps one process-wide connection to a shell user service started through Shizuku, and forwards
 * shell commands, touch injection, touch capture and key monitoring to it. init registers Shizuku
 * binder and permission listeners that call connect, which binds only when the heartbeat is
 * enabled, a context is set, permission is granted and no bind is pending or stored. While the
 * heartbeat is enabled, a scheduled tick sends a nonce to the service on a separate call pool.
 * After two failed or late replies in a row, it drops the service, unbinds and posts a reconnect.
 * Status changes reach listeners on the main thread, and most forwarding methods read the service
 * field once and return a sentinel when it is absent or the call throws.
 */
package com.obnevio.shoucuo;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuBinderWrapper;

public final class ShizukuBridge {
    private static final ShizukuBridge INSTANCE = new ShizukuBridge();
    /**
     * Ticks run 2000 ms after the previous tick finishes, because the schedule uses a fixed delay.
     * Each call waits at most 1200 ms, so a slow reply counts as a failure before the next tick,
     * and two consecutive failures drop the service.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 2_000L;
    private static final long HEARTBEAT_TIMEOUT_MS = 1_200L;
    private static final int HEARTBEAT_MAX_FAILURES = 2;

    public interface StatusListener { void onStatusChanged(); }
    public interface CommandCallback { void onResult(String result); }
    public interface KeyLineListener { void onLine(String line); }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StatusListener> statusListeners = new ArrayList<>();
    /**
     * Up to two threads and no queue, so a third concurrent execAsync is rejected and its callback
     * gets an error string.
     */
    private final ExecutorService commandExecutor = newDaemonPool("shoucuo-shell-command", 2);
    /**
     * A single Runnable instance, so removeCallbacks can cancel a reconnect that scheduleReconnect
     * has already posted.
     */
    private final Runnable reconnectTask = this::connect;

    private boolean initialized;
    /**
     * True from the bindUserService call until a connection callback, a heartbeat drop or a bind
     * failure, so connect never starts a second bind meanwhile.
     */
    private boolean binding;
    private Context context;
    private IShizukuShellService shellService;
    private KeyLineListener keyLineListener;

    /**
     * Incremented on every tick, so a reply that echoes an older value fails the equality check.
     */
    private final AtomicLong heartbeatNonce = new AtomicLong();
    /**
     * Set while a tick owns a heartbeat call, so ticks never overlap.
     */
    private final AtomicBoolean heartbeatInFlight = new AtomicBoolean();
    private volatile ScheduledExecutorService heartbeatScheduler;
    private volatile ExecutorService heartbeatCalls;
    private volatile Future<?> heartbeatFuture;
    private volatile boolean heartbeatEnabled;
    private volatile boolean heartbeatHealthy;
    private volatile int heartbeatFailures;
    private volatile long lastHeartbeatResponse;

    private ShizukuBridge() {}

    public static ShizukuBridge get() { return INSTANCE; }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            shellService = IShizukuShellService.Stub.asInterface(new ShizukuBinderWrapper(service));
            binding = false;
            // A fresh connection counts as healthy at once, so isShellReady turns true without
            // waiting for the first tick.
            heartbeatHealthy = true;
            heartbeatFailures = 0;
            lastHeartbeatResponse = SystemClock.elapsedRealtime();
            // A reconnect that is still pending is cancelled, because a service is now stored.
            mainHandler.removeCallbacks(reconnectTask);
            // Restarts a key monitor that startKeyMonitor requested before the service was
            // connected.
            if (keyLineListener != null) startMonitorInternal();
            notifyStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            shellService = null;
            binding = false;
            heartbeatHealthy = false;
            heartbeatFailures = 0;
            notifyStatus();
            // Rebinding after 800 ms happens only while the heartbeat is enabled, so a disabled
            // bridge stays unbound.
            if (heartbeatEnabled) scheduleReconnect(800L);
        }
    };

    private final Shizuku.OnBinderReceivedListener binderReceivedListener = () -> {
        notifyStatus();
        connect();
    };

    private final Shizuku.OnBinderDeadListener binderDeadListener = this::notifyStatus;

    private final Shizuku.OnRequestPermissionResultListener permissionResultListener = (requestCode, grantResult) -> {
        notifyStatus();
        connect();
    };

    /**
     * Repeated calls are ignored. Only the application context is kept, so the singleton never
     * holds an Activity.
     */
    public synchronized void init(Context appContext) {
        if (initialized) return;
        initialized = true;
        context = appContext.getApplicationContext();
        Shizuku.addBinderReceivedListenerSticky(binderReceivedListener);
        Shizuku.addBinderDeadListener(binderDeadListener);
        Shizuku.addRequestPermissionResultListener(permissionResultListener);
    }

    /**
     * Workers are created only when none exist or the old ones were shut down, so repeated calls
     * never stack schedulers. This method does not bind by itself; a later connect does that.
     */
    public synchronized void enableHeartbeat() {
        heartbeatEnabled = true;
        if (heartbeatScheduler == null || heartbeatScheduler.isShutdown()) {
            ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1,
                    task -> newDaemonThread(task, "shoucuo-bridge-heartbeat"));
            // Cancelled ticks are removed from the queue at once instead of waiting there until
            // their delay runs out.
            scheduler.setRemoveOnCancelPolicy(true);
            heartbeatScheduler = scheduler;
            heartbeatCalls = newDaemonPool("shoucuo-heartbeat-call", 1);
            scheduler.scheduleWithFixedDelay(this::heartbeatTick,
                    HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The flag is cleared first so that running ticks, posted reconnects and onServiceDisconnected
     * stop scheduling new binds. The unbind also runs when no service is stored, so a pending bind
     * or a service dropped by the heartbeat, whose posted unbind is skipped, is released too.
     */
    public synchronized void disableHeartbeatAndUnbind() {
        heartbeatEnabled = false;
        heartbeatHealthy = false;
        mainHandler.removeCallbacks(reconnectTask);
        stopHeartbeatWorkers();
        shellService = null;
        binding = false;
        unbindUserService();
        notifyStatus();
    }

    public boolean isHeartbeatHealthy() { return heartbeatHealthy; }
    /**
     * Adding the same listener twice has no effect.
     */
    public void addStatusListener(StatusListener l) { if (!statusListeners.contains(l)) statusListeners.add(l); }
    public void removeStatusListener(StatusListener l) { statusListeners.remove(l); }

    public boolean hasBinder() {
        // Any Throwable from Shizuku is treated as no binder.
        try { return Shizuku.pingBinder(); } catch (Throwable ignored) { return false; }
    }

    public boolean hasPermission() {
        if (!hasBinder()) return false;
        try { return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED; } catch (Throwable ignored) { return false; }
    }

    public void requestPermission() {
        if (!hasBinder()) return;
        try {
            if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives through permissionResultListener, which calls connect.
                Shizuku.requestPermission(1001);
            }
        } catch (Throwable ignored) {}
    }

    public synchronized void connect() {
        // When any precondition fails, status is still posted so listeners can refresh.
        if (!heartbeatEnabled || context == null || binding || shellService != null || !hasPermission()) {
            notifyStatus();
            return;
        }
        binding = true;
        try {
            Shizuku.bindUserService(userServiceArgs(), serviceConnection);
        } catch (Throwable ignored) {
            // Clearing the flag after a failed bind lets a later connect try again.
            binding = false;
            shellService = null;
        }
        notifyStatus();
    }

    public boolean isShellReady() {
        return shellService != null && heartbeatHealthy;
    }

    /**
     * Runs exec on the command pool and delivers the output on the main thread. A rejection,
     * because the pool is busy or shut down, is also reported on the main thread.
     */
    public void execAsync(String command, CommandCallback callback) {
        try {
            commandExecutor.execute(() -> {
                String output = exec(command);
                mainHandler.post(() -> callback.onResult(output));
            });
        } catch (RejectedExecutionException e) {
            mainHandler.post(() -> callback.onResult("ERROR shell command worker is unavailable"));
        }
    }

    public String exec(String command) {
        // The field is read once into a local, so a concurrent disconnect cannot null it between
        // the check and the call.
        IShizukuShellService service = shellService;
        if (service == null) return "ERROR Shizuku shell service is not connected";
        try { return service.exec(command); }
        catch (RemoteException | RuntimeException e) { return "ERROR " + e.getClass().getSimpleName() + ": " + e.getMessage(); }
    }

    /**
     * Returns the service's value, which callers pass as tracking to touchMove and touchUp, or -1
     * when there is no service or the call throws.
     */
    public int touchDown(float x, float y) {
        IShizukuShellService service = shellService;
        if (service == null) return -1;
        try { return service.touchDown(x, y); } catch (RemoteException | RuntimeException ignored) { return -1; }
    }

    public boolean touchMove(int tracking, float x, float y) {
        IShizukuShellService service = shellService;
        if (service == null) return false;
        try { return service.touchMove(tracking, x, y); } catch (RemoteException | RuntimeException ignored) { return false; }
    }

    public boolean touchUp(int tracking, float x, float y) {
        IShizukuShellService service = shellService;
        if (service == null) return false;
        try { return service.touchUp(tracking, x, y); } catch (RemoteException | RuntimeException ignored) { return false; }
    }

    public void cancelAllTouches() {
        IShizukuShellService service = shellService;
        if (service == null) return;
        try { service.cancelAllTouches(); } catch (RemoteException | RuntimeException ignored) {}
    }

    public boolean startTouchCapture(int width, int height, int rotation, ITouchEventCallback callback) {
        IShizukuShellService service = shellService;
        // Returns false without calling the service when either the service or the callback is
        // null.
        if (service == null || callback == null) return false;
        try {
            return service.startTouchCapture(width, height, rotation, callback);
        } catch (RemoteException | RuntimeException ignored) {
            return false;
        }
    }

    public void updateTouchCapture(int width, int height, int rotation) {
        IShizukuShellService service = shellService;
        if (service == null) return;
        try {
            service.updateTouchCapture(width, height, rotation);
        } catch (RemoteException | RuntimeException ignored) {
        }
    }

    public void stopTouchCapture() {
        IShizukuShellService service = shellService;
        if (service == null) return;
        try {
            service.stopTouchCapture();
        } catch (RemoteException | RuntimeException ignored) {
        }
    }

    /**
     * Runs on the scheduler thread and blocks for up to the timeout while the call runs on the
     * separate call pool. The compareAndSet skips the tick if another is still in flight.
     */
    private void heartbeatTick() {
        if (!heartbeatEnabled || !heartbeatInFlight.compareAndSet(false, true)) return;

        IShizukuShellService service = shellService;
        if (service == null) {
            // No service means nothing to check. The flag must be cleared here because this return
            // is outside the try whose finally would clear it.
            heartbeatInFlight.set(false);
            return;
        }

        long nonce = heartbeatNonce.incrementAndGet();
        try {
            ExecutorService calls = heartbeatCalls;
            // Null after stopHeartbeatWorkers has run; the finally still clears the in-flight
            // flag.
            if (calls == null) return;
            Future<Long> call = calls.submit(() -> service.heartbeat(nonce));
            heartbeatFuture = call;
            // Throws TimeoutException after 1200 ms, which the catch below counts as a failure.
            Long returned = call.get(HEARTBEAT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // A null reply or a reply that differs from this tick's nonce counts as a failure.
            if (returned != null && returned == nonce) {
                // Status is posted only on a transition from unhealthy to healthy, not on every
                // successful tick.
                boolean recovered = !heartbeatHealthy;
                heartbeatHealthy = true;
                heartbeatFailures = 0;
                lastHeartbeatResponse = SystemClock.elapsedRealtime();
                if (recovered) notifyStatus();
            } else {
                heartbeatFailed(service);
            }
        } catch (Exception e) {
            Future<?> pending = heartbeatFuture;
            // Requests interruption of the outstanding call so the single call thread can be
            // reused.
            if (pending != null) pending.cancel(true);
            heartbeatFailed(service);
        } finally {
            heartbeatFuture = null;
            heartbeatInFlight.set(false);
        }
    }

    /**
     * Counts consecutive failures. The first failure returns; the second drops the service, then
     * resets the count.
     */
    private void heartbeatFailed(IShizukuShellService failedService) {
        heartbeatFailures += 1;
        if (heartbeatFailures < HEARTBEAT_MAX_FAILURES) return;

        synchronized (this) {
            // Drops only the service that actually failed, so a service that reconnected meanwhile
            // is kept.
            if (shellService != failedService) return;
            shellService = null;
            binding = false;
        }
        heartbeatHealthy = false;
        heartbeatFailures = 0;
        notifyStatus();
        // Unbinding and reconnecting run on the main thread and are skipped if the heartbeat was
        // disabled meanwhile, because disableHeartbeatAndUnbind does its own unbind.
        mainHandler.post(() -> {
            if (!heartbeatEnabled) return;
            try {
                unbindUserService();
            } finally {
                scheduleReconnect(800L);
            }
        });
    }

    private void scheduleReconnect(long delayMillis) {
        // Removing first keeps at most one reconnect pending, and a repeated call pushes it back
        // to the new delay.
        mainHandler.removeCallbacks(reconnectTask);
        if (heartbeatEnabled) mainHandler.postDelayed(reconnectTask, delayMillis);
    }

    private void stopHeartbeatWorkers() {
        Future<?> pending = heartbeatFuture;
        // Fields are nulled before shutdown so a running tick sees no call pool. shutdownNow also
        // interrupts a tick that is blocked in get.
        heartbeatFuture = null;
        if (pending != null) pending.cancel(true);

        ScheduledExecutorService scheduler = heartbeatScheduler;
        heartbeatScheduler = null;
        if (scheduler != null) scheduler.shutdownNow();

        ExecutorService calls = heartbeatCalls;
        heartbeatCalls = null;
        if (calls != null) calls.shutdownNow();

        // Cleared so the first tick after a later enableHeartbeat is not skipped.
        heartbeatInFlight.set(false);
    }

    /**
     * Bind and unbind both build these arguments from the same values.
     */
    private Shizuku.UserServiceArgs userServiceArgs() {
        ComponentName component = new ComponentName(context, ShellUserService.class);
        return new Shizuku.UserServiceArgs(component)
                .daemon(false)
                .processNameSuffix("shell")
                .version(4)
                .debuggable(BuildConfig.DEBUG);
    }

    private void unbindUserService() {
        if (context == null) return;
        try {
            Shizuku.unbindUserService(userServiceArgs(), serviceConnection, true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds input command strings for exec; every argument is an int, so nothing in them needs
     * quoting.
     */
    public static String tapCommand(int x, int y) {
        return "input touchscreen tap " + x + " " + y;
    }

    public static String swipeCommand(int x1, int y1, int x2, int y2, int durationMs) {
        // The duration is at least 1 ms; for example 0 becomes 1.
        return "input touchscreen swipe " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + Math.max(1, durationMs);
    }

    public static String holdCommand(boolean down, int x, int y) {
        return "input motionevent " + (down ? "DOWN" : "UP") + " " + x + " " + y;
    }

    /**
     * With no service yet, this only binds, and onServiceConnected starts the monitor. The bind
     * happens only if the heartbeat is enabled.
     */
    public synchronized void startKeyMonitor(KeyLineListener listener) {
        keyLineListener = listener;
        if (shellService == null) { connect(); return; }
        startMonitorInternal();
    }

    public synchronized void stopKeyMonitor() {
        // Clearing the listener keeps a later reconnect from restarting the monitor.
        keyLineListener = null;
        IShizukuShellService service = shellService;
        if (service != null) {
            try { service.stopKeyMonitor(); } catch (Throwable ignored) {}
        }
    }

    private void startMonitorInternal() {
        IShizukuShellService service = shellService;
        KeyLineListener listener = keyLineListener;
        if (service == null || listener == null) return;

        // The service calls onLine on a binder thread, so each line is posted to the main thread
        // before it reaches the listener.
        IKeyEventCallback callback = new IKeyEventCallback.Stub() {
            @Override public void onLine(String line) { mainHandler.post(() -> listener.onLine(line)); }
        };
        try { service.startKeyMonitor(callback); } catch (Throwable ignored) {}
    }

    private void notifyStatus() {
        mainHandler.post(() -> {
            // Iterates over a copy, so a listener may add or remove listeners during dispatch.
            for (StatusListener listener : new ArrayList<>(statusListeners)) listener.onStatusChanged();
        });
    }

    /**
     * True only while the heartbeat is enabled and both of its pools exist and are not shut down.
     */
    boolean hasHeartbeatWorkers() {
        ScheduledExecutorService scheduler = heartbeatScheduler;
        ExecutorService calls = heartbeatCalls;
        return heartbeatEnabled
                && scheduler != null
                && !scheduler.isShutdown()
                && calls != null
                && !calls.isShutdown();
    }

    /**
     * Has no core threads, and idle threads end after 30 s. The SynchronousQueue holds no tasks,
     * so a task submitted while all threads are busy is rejected instead of waiting.
     */
    private static ExecutorService newDaemonPool(String name, int maxThreads) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                0,
                maxThreads,
                30L,
                TimeUnit.SECONDS,
                new SynchronousQueue<>(),
                task -> newDaemonThread(task, name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static Thread newDaemonThread(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        // Daemon threads do not keep the process's JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }
}
