/*
 * A Binder service that runs with shell rights. It runs shell scripts, injects multi-touch events
 * and streams `getevent` output back to the app. Touch injection keeps the held pointers in an
 * ordered map under this object's lock. Each change injects one `MotionEvent` that holds every
 * held pointer, with screen fractions mapped to pixels. Touch capture and the key monitor each run
 * a `getevent` process, whose output a daemon thread forwards over one-way callbacks. A timer
 * thread checks every 500 ms whether `heartbeat` has been called in the last 8 s; when it has not,
 * `releaseAll` lifts every touch and stops both processes, which Shizuku's destroy transaction
 * also does.
 */
package com.obnevio.shoucuo;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import rikka.shizuku.ShizukuApiConstants;

/**
 * The Shizuku user service that ShizukuBridge binds. It runs with shell rights and does the shell
 * commands, touch injection, touch capture and key monitor. When the app stops calling heartbeat,
 * the watchdog lifts every touch and stops the capture and the key monitor.
 */
public final class ShellUserService extends IShizukuShellService.Stub {
    private static final String TAG = "ShellUserService";
    /** Well above the app's 2 s heartbeat interval. */
    private static final long WATCHDOG_TIMEOUT_MS = 8_000L;
    /**
     * This is the watchdog's polling period, so a missed heartbeat is noticed between 8.0 and
     * about 8.5 s after the last one.
     */
    private static final long WATCHDOG_CHECK_MS = 500L;
    /**
     * This is the number of touchscreen slots the capture parser tracks. Events for slots outside
     * 0..15 are dropped.
     */
    private static final int MAX_SLOTS = 16;

    /**
     * Lets `readLines` feed either the key callback or the touch parser through a method reference
     * whose call may throw `RemoteException`.
     */
    private interface LineSink { void onLine(String line) throws RemoteException; }

    /** A held touch: its MotionEvent pointer id and its position as screen fractions. */
    private static final class Pointer {
        final int pointerId;
        float x;
        float y;

        /**
         * The position is set by the caller after construction.
         */
        Pointer(int pointerId) { this.pointerId = pointerId; }
    }

    private final Context context;
    /**
     * The key is the tracking id handed to the app. Insertion order sets each pointer's index in
     * the injected event, and `action()` relies on that index.
     */
    private final Map<Integer, Pointer> pointers = new LinkedHashMap<>();
    private final TouchLatencyTracker latencyTracker = new TouchLatencyTracker();
    /**
     * A scratch buffer for `TouchCoordinateMapper.mapInto`, shared by every `inject` call.
     * `inject` is only reached from synchronized methods.
     */
    private final float[] mappedPoint = new float[2];
    private final HeartbeatWatchdog watchdog;
    private final ScheduledExecutorService watchdogTimer;
    /**
     * Tracking ids start at 1 and only grow, so the -1 that `touchDown` returns on failure never
     * matches a real id.
     */
    private int nextTrackingId = 1;
    /**
     * Set when the first pointer of a gesture goes down. Every event of the gesture carries it.
     */
    private long downTime;

    /**
     * These fields are volatile because the capture reader thread and `updateTouchCapture` use
     * them without the object lock.
     */
    private volatile boolean captureMappingSet;
    private volatile int captureWidth;
    private volatile int captureHeight;
    private volatile int captureRotation;
    private Process captureProcess;
    private Process keyMonitorProcess;

    public ShellUserService(Context context) {
        this.context = context;
        // The clock is `System.nanoTime` in milliseconds, which is monotonic, so wall-clock
        // changes cannot fire or hide a timeout.
        watchdog = new HeartbeatWatchdog(WATCHDOG_TIMEOUT_MS, () -> System.nanoTime() / 1_000_000L, this::onHeartbeatTimeout);
        // A daemon thread, so the timer alone does not keep the process running.
        watchdogTimer = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "shoucuo-service-watchdog");
            thread.setDaemon(true);
            return thread;
        });
        watchdogTimer.scheduleWithFixedDelay(watchdog::checkTimeout, WATCHDOG_CHECK_MS, WATCHDOG_CHECK_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Shizuku sends this when the app unbinds with remove, or when the service is replaced.
        if (code == ShizukuApiConstants.USER_SERVICE_TRANSACTION_destroy) {
            // The timer stops first, so the watchdog cannot run `releaseAll` again during or after
            // this teardown.
            watchdogTimer.shutdownNow();
            releaseAll();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    @Override
    public long heartbeat(long nonce) {
        watchdog.heartbeat();
        // The nonce is returned unchanged, so the caller can match the reply to its request.
        return nonce;
    }

    /**
     * Runs the text with sh -c and returns what it printed on stdout and stderr.
     */
    @Override
    public String exec(String script) {
        try {
            // `redirectErrorStream` merges stderr into stdout, so one read gets both streams in
            // the order they were written.
            Process process = new ProcessBuilder("sh", "-c", script).redirectErrorStream(true).start();
            // Closing stdin gives the script end-of-input at once, so a command that reads input
            // does not wait forever.
            process.getOutputStream().close();
            // Reads until the process closes its output, then waits for it to exit. The exit code
            // is not returned.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that `waitFor` cleared before reporting the failure.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        }
    }

    @Override
    public synchronized int touchDown(float x, float y) {
        int trackingId = nextTrackingId++;
        // Uses the lowest pointer id not currently held, so ids stay small and are reused once
        // lifted.
        Pointer pointer = new Pointer(freePointerId());
        pointer.x = x;
        pointer.y = y;
        pointers.put(trackingId, pointer);
        // Only the first pointer of a gesture resets `downTime`. Later pointers join the gesture
        // that is already running.
        if (pointers.size() == 1) downTime = SystemClock.uptimeMillis();
        // Example: with one pointer held, a second `touchDown` is at index 1. It sends
        // `ACTION_POINTER_DOWN` (5) \| (1 << 8) = 0x105.
        if (inject(action(pointer, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN))) return trackingId;
        // On failure the pointer is dropped again and -1 is returned, so the caller gets no id to
        // move or lift.
        pointers.remove(trackingId);
        return -1;
    }

    @Override
    public synchronized boolean touchMove(int trackingId, float x, float y) {
        // An unknown tracking id returns false without injecting. Otherwise one `ACTION_MOVE`
        // carries every held pointer.
        return moveTo(trackingId, x, y) != null && inject(MotionEvent.ACTION_MOVE);
    }

    @Override
    public synchronized boolean touchUp(int trackingId, float x, float y) {
        Pointer pointer = moveTo(trackingId, x, y);
        if (pointer == null) return false;
        // The action is built while the pointer is still in the map, so the event includes it and
        // its index is right. The last held pointer gives a plain `ACTION_UP`.
        boolean injected = inject(action(pointer, MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP));
        // The pointer is forgotten even when injection failed.
        pointers.remove(trackingId);
        return injected;
    }

    /** Sets a held pointer's position; null when the tracking id is unknown. */
    private Pointer moveTo(int trackingId, float x, float y) {
        Pointer pointer = pointers.get(trackingId);
        if (pointer != null) {
            pointer.x = x;
            pointer.y = y;
        }
        return pointer;
    }

    @Override
    public synchronized void cancelAllTouches() {
        // Nothing is injected when no pointer is held.
        if (pointers.isEmpty()) return;
        // A single `ACTION_CANCEL` carries every held pointer. The map is then cleared, and the
        // next `touchDown` starts a new gesture with a new `downTime`.
        inject(MotionEvent.ACTION_CANCEL);
        pointers.clear();
    }

    /**
     * Sets the mapping and reads the touchscreen's multi-touch events from getevent -l until
     * stopTouchCapture.
     */
    @Override
    public synchronized boolean startTouchCapture(int width, int height, int rotation, ITouchEventCallback callback) {
        // Any running capture is stopped first, so at most one capture process exists. Stopping
        // also clears the mapping until it is set again below.
        stopTouchCapture();
        // A null callback leaves capture stopped and the mapping unset.
        if (callback == null) return false;
        Process process;
        try {
            // Stderr is discarded, so only event lines reach the parser.
            process = new ProcessBuilder("getevent", "-l").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            Log.w(TAG, "touch capture cannot start: " + e.getMessage());
            return false;
        }
        // The mapping is set before the reader starts, so the parser's first report already has
        // the width, height and rotation.
        updateTouchCapture(width, height, rotation);
        captureProcess = process;
        // Each capture gets a new parser, so slot state from a previous capture never carries
        // over.
        readLines("shoucuo-touch-capture", process, new TouchCaptureParser(callback)::onLine);
        return true;
    }

    @Override
    public void updateTouchCapture(int width, int height, int rotation) {
        // Not synchronized, so the app can change the size or rotation while a capture runs. The
        // parser and `inject` use the new values on their next read. Once set, `inject` uses these
        // values instead of the display's.
        captureWidth = width;
        captureHeight = height;
        captureRotation = rotation;
        captureMappingSet = true;
    }

    @Override
    public synchronized void stopTouchCapture() {
        // Clearing the flag makes `inject` fall back to the default display's real size and
        // rotation.
        captureMappingSet = false;
        // Killing `getevent` ends its output, so the reader thread leaves its loop and exits.
        if (captureProcess != null) captureProcess.destroy();
        captureProcess = null;
    }

    /**
     * Sends each line of getevent -ql to the callback until stopKeyMonitor or a new monitor.
     */
    @Override
    public synchronized void startKeyMonitor(IKeyEventCallback callback) {
        // Replaces any running monitor, so only one key-monitor process exists.
        stopKeyMonitor();
        if (callback == null) return;
        try {
            keyMonitorProcess = new ProcessBuilder("getevent", "-ql").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            Log.w(TAG, "key monitor cannot start: " + e.getMessage());
            return;
        }
        // Each output line is forwarded as-is, one one-way binder call per line.
        readLines("shoucuo-key-monitor", keyMonitorProcess, callback::onLine);
    }

    @Override
    public synchronized void stopKeyMonitor() {
        if (keyMonitorProcess != null) keyMonitorProcess.destroy();
        keyMonitorProcess = null;
    }

    /**
     * Runs on the watchdog thread. `releaseAll` is synchronized, so it waits for any touch call in
     * progress.
     */
    private void onHeartbeatTimeout() {
        Log.w(TAG, "heartbeat timed out: releasing touches, touch capture and key monitor");
        releaseAll();
    }

    private synchronized void releaseAll() {
        // The loop iterates over a copy of the keys because `touchUp` removes entries from the map
        // while the loop runs.
        for (Integer trackingId : new ArrayList<>(pointers.keySet())) {
            Pointer pointer = pointers.get(trackingId);
            // Each pointer is lifted at its last position with its own event: `ACTION_POINTER_UP`
            // while others remain, then `ACTION_UP` for the last one.
            touchUp(trackingId, pointer.x, pointer.y);
        }
        stopTouchCapture();
        stopKeyMonitor();
    }

    private int freePointerId() {
        // A linear search from 0 returns the lowest id no held pointer uses. Example: with ids 0
        // and 2 held it returns 1. It ends within size + 1 tries.
        int id = 0;
        while (true) {
            boolean used = false;
            for (Pointer pointer : pointers.values()) used |= pointer.pointerId == id;
            if (!used) return id;
            id++;
        }
    }

    /**
     * The first or last pointer gives the plain action; any other gives the pointer action with
     * its index.
     */
    private int action(Pointer pointer, int single, int pointerAction) {
        if (pointers.size() == 1) return single;
        // The index follows map insertion order, the same order `inject` fills its arrays.
        // Example: lifting the second of three pointers gives `ACTION_POINTER_UP` (6) \| (1 << 8)
        // = 0x106.
        int index = new ArrayList<>(pointers.values()).indexOf(pointer);
        return pointerAction | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /**
     * Injects one MotionEvent that holds every held pointer, mapped to pixels of the capture's
     * size and rotation, or of the default display when no capture is set.
     */
    private boolean inject(int action) {
        int width;
        int height;
        int rotation;
        if (captureMappingSet) {
            width = captureWidth;
            height = captureHeight;
            rotation = captureRotation;
        } else {
            // The display is read on every injection, so rotation changes are picked up when no
            // capture mapping is set.
            Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
            Point size = new Point();
            display.getRealSize(size);
            width = size.x;
            height = size.y;
            rotation = display.getRotation();
        }
        int count = pointers.size();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        int i = 0;
        for (Pointer pointer : pointers.values()) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointer.pointerId;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            // Converts the pointer's screen fraction to pixels for this width, height and
            // rotation, and writes the result into `mappedPoint`.
            TouchCoordinateMapper.mapInto(pointer.x, pointer.y, width, height, rotation, mappedPoint);
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = mappedPoint[0];
            coords[i].y = mappedPoint[1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
            i++;
        }
        // The timing covers only event creation and the injection call.
        long start = System.nanoTime();
        // The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source touchscreen and flags 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        boolean injected;
        try {
            // Async mode returns once the event is queued, without waiting for it to be
            // dispatched.
            injected = context.getSystemService(InputManager.class)
                    .injectInputEvent(event, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
        } catch (RuntimeException e) {
            // A runtime exception from the injection call is logged and reported as false instead
            // of reaching the Binder caller.
            Log.w(TAG, "injection failed: " + e);
            injected = false;
        } finally {
            // The event is recycled whether or not injection succeeded.
            event.recycle();
        }
        // Failed injections are timed as well.
        latencyTracker.record(System.nanoTime() - start);
        if (latencyTracker.shouldLog()) Log.i(TAG, latencyTracker.summary());
        return injected;
    }

    private static void readLines(String name, Process process, LineSink sink) {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // The loop stops at end of stream or once the process is no longer alive. The sink
                // runs on this thread, so a slow sink delays reading.
                String line;
                while ((line = reader.readLine()) != null && process.isAlive()) sink.onLine(line);
            } catch (IOException | RemoteException | RuntimeException e) {
                // A failing callback, such as a `RemoteException` after the app's process died,
                // ends the reader.
                Log.w(TAG, name + " stopped: " + e);
            } finally {
                // Destroying the process here means a failed sink also stops `getevent`, not just
                // this thread.
                process.destroy();
            }
        }, name);
        // A daemon thread, so a blocked read does not keep the service process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads getevent -l multi-touch lines (slots, tracking ids, positions) and reports each touch
     * that started, moved or ended at the next SYN_REPORT, as screen fractions.
     */
    private final class TouchCaptureParser {
        private final ITouchEventCallback callback;
        /**
         * Raw device coordinates per slot, kept across reports, so a move that changes only X
         * still reports the last Y.
         */
        private final float[] rawX = new float[MAX_SLOTS];
        private final float[] rawY = new float[MAX_SLOTS];
        /**
         * The action to report per slot at the next `SYN_REPORT`. -1 means none, since
         * `ACTION_DOWN` is 0.
         */
        private final int[] pending = new int[MAX_SLOTS];
        /**
         * The current slot, set by `ABS_MT_SLOT` and kept across reports, so later lines without a
         * slot line go to the same slot.
         */
        private int slot;

        TouchCaptureParser(ITouchEventCallback callback) {
            this.callback = callback;
            Arrays.fill(pending, -1);
        }

        void onLine(String line) throws RemoteException {
            // The code is the second-to-last token and the value the last, in hex. Example:
            // "EV_ABS ABS_MT_POSITION_X 000001a4" gives code `ABS_MT_POSITION_X` and value 420.
            String[] parts = line.trim().split("\\s+");
            // Fewer than three tokens cannot hold a type, a code and a value.
            if (parts.length < 3) return;
            String code = parts[parts.length - 2];
            int value;
            try {
                // The value is parsed as a long and then cast, so "ffffffff" (4294967295) becomes
                // -1, the tracking id of a lifted touch. `Integer.parseInt` would reject it.
                value = (int) Long.parseLong(parts[parts.length - 1], 16);
            } catch (NumberFormatException e) {
                // Lines whose last token is not hex are ignored.
                return;
            }
            if (code.equals("SYN_REPORT")) {
                report();
            } else if (code.equals("ABS_MT_SLOT")) {
                slot = value;
            } else if (slot < 0 || slot >= MAX_SLOTS) {
                return;
            } else if (code.equals("ABS_MT_TRACKING_ID")) {
                // Any tracking id other than -1 starts a touch in this slot.
                pending[slot] = value == -1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN;
            } else if (code.equals("ABS_MT_POSITION_X") || code.equals("ABS_MT_POSITION_Y")) {
                if (code.endsWith("X")) rawX[slot] = value; else rawY[slot] = value;
                // A position change becomes `MOVE` only if nothing is pending, so a position in
                // the same report as a new tracking id still reports `DOWN`.
                if (pending[slot] == -1) pending[slot] = MotionEvent.ACTION_MOVE;
            }
        }

        private void report() throws RemoteException {
            for (int i = 0; i < MAX_SLOTS; i++) {
                if (pending[i] == -1) continue;
                // Uses the volatile capture mapping as it stands at report time to turn raw
                // coordinates back into screen fractions.
                float[] fractions = TouchCoordinateMapper.unmap(rawX[i], rawY[i], captureWidth, captureHeight, captureRotation);
                // The pointer id sent is the slot number, not the kernel's tracking id.
                callback.onTouch(pending[i], i, fractions[0], fractions[1]);
                // If `onTouch` throws, the later slots stay pending and the exception ends the
                // reader thread.
                pending[i] = -1;
            }
        }
    }
}
