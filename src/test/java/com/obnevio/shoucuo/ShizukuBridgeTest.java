package com.obnevio.shoucuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.host.DemoStart;
import stubs.shizuku.ShizukuServerStub;

@RunWith(RobolectricTestRunner.class)
public class ShizukuBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShizukuBridge bridge = ShizukuBridge.get();
    private final AtomicInteger statusChanges = new AtomicInteger();
    private final ShizukuBridge.StatusListener statusListener = statusChanges::incrementAndGet;
    private ShizukuServerStub server;

    @Before
    public void connect() throws Exception {
        append();
        server = ShizukuServerStub.install(app);
        bridge.init(app);
        bridge.addStatusListener(statusListener);
        bridge.enableHeartbeat();
        bridge.requestPermission();
        bridge.connect();
        assertTrue(DemoStart.waitFor(bridge::isShellReady, 5_000));
    }

    @After
    public void unbind() {
        bridge.stopKeyMonitor();
        bridge.disableHeartbeatAndUnbind();
        bridge.removeStatusListener(statusListener);
        DemoStart.idle();
    }

    @Test
    public void bindsThroughShizukuAndRunsShellCommands() throws Exception {
        assertTrue(statusChanges.get() > 0);
        assertTrue(bridge.hasPermission());
        assertEquals("hello\nbad\n", bridge.exec("echo hello; echo bad >&2; exit 3"));

        List<String> results = new CopyOnWriteArrayList<>();
        ShizukuBridge.CommandCallback callback = result -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(result);
        };
        bridge.execAsync("sleep 1; id -u", callback);
        bridge.execAsync("sleep 1; echo two", callback);
        bridge.execAsync("echo three", callback);
        assertTrue(DemoStart.waitFor(() -> results.size() == 3, 5_000));
        assertEquals("ERROR shell command worker is unavailable", results.get(0));
        assertTrue(results.contains("two\n"));
        assertTrue(results.stream().anyMatch(result -> result.matches("\\d+\n")));
        assertEquals("input touchscreen swipe 1 2 3 4 1", ShizukuBridge.swipeCommand(1, 2, 3, 4, 0));
    }

    @Test
    public void disableUnbindsLiftsTouchesAndStaysUnbound() throws Exception {
        DemoGameActivity activity = DemoStart.launch();
        assertTrue(bridge.touchDown(0.5f, 0.5f) > 0);
        bridge.disableHeartbeatAndUnbind();
        DemoStart.waitFor(() -> false, 1_500);
        assertEquals("UP p0 400,225", DemoScreen.events(activity).get(0));

        bridge.connect();
        DemoStart.idle();
        assertFalse(bridge.isShellReady());
        assertEquals(1, server.createdServices());
        assertEquals("ERROR Shizuku shell service is not connected", bridge.exec("echo hi"));
        assertEquals(-1, bridge.touchDown(0.5f, 0.5f));
        assertFalse(bridge.startTouchCapture(800, 450, 0, new ITouchEventCallback.Stub() {
            @Override public void onTouch(int action, int pointerId, float x, float y) {}
        }));

        // Disabled while a bind is pending: the bind is undone too.
        bridge.enableHeartbeat();
        bridge.connect();
        bridge.disableHeartbeatAndUnbind();
        DemoStart.idle();
        assertFalse(bridge.isShellReady());
        assertEquals("ERROR Shizuku shell service is not connected", bridge.exec("echo hi"));
    }

    @Test
    public void oneFailedHeartbeatIsToleratedAndTwoDropAndRebind() throws Exception {
        server.hangNextTransactions(1);
        long end = System.currentTimeMillis() + 6_500;
        while (System.currentTimeMillis() < end) {
            DemoStart.waitFor(() -> false, 100);
            assertTrue(bridge.isShellReady());
        }
        assertEquals(1, server.createdServices());

        server.hangNextTransactions(2);
        assertTrue(DemoStart.waitFor(() -> !bridge.isShellReady(), 9_000));
        assertTrue(DemoStart.waitFor(bridge::isShellReady, 5_000));
        assertEquals(2, server.createdServices());
        assertEquals("ok\n", bridge.exec("echo ok"));
    }

    @Test
    public void keyMonitorReachesTheMainThreadAndResumesAfterADisconnect() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        bridge.startKeyMonitor(line -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            lines.add(line);
        });
        append("/dev/input/event3: EV_KEY       KEY_A                DOWN");
        assertTrue(DemoStart.waitFor(() -> lines.size() == 1, 5_000));

        append();
        server.killUserServices();
        assertTrue(DemoStart.waitFor(() -> server.createdServices() == 2 && bridge.isShellReady(), 5_000));
        append("/dev/input/event3: EV_KEY       KEY_A                UP");
        assertTrue(DemoStart.waitFor(() -> lines.size() == 2, 5_000));
        assertEquals("/dev/input/event3: EV_KEY       KEY_A                UP", lines.get(1));

        bridge.stopKeyMonitor();
        append("/dev/input/event3: EV_KEY       KEY_B                DOWN");
        DemoStart.waitFor(() -> false, 1_000);
        assertEquals(2, lines.size());
    }

    @Test
    public void injectedTouchesReachTheScreenWithTheirPointers() throws Exception {
        DemoGameActivity activity = DemoStart.launch();
        int first = bridge.touchDown(0.25f, 0.5f);
        int second = bridge.touchDown(0.75f, 0.5f);
        assertTrue(bridge.touchMove(first, 0.3f, 0.5f));
        assertTrue(bridge.touchUp(second, 0.75f, 0.5f));
        assertFalse(bridge.touchMove(second, 0.1f, 0.1f));
        assertTrue(bridge.touchUp(first, 0.3f, 0.5f));
        DemoStart.idle();
        assertEquals(Arrays.asList("UP p0 240,225", "POINTER_UP p1 count=2", "POINTER_DOWN p1 count=2", "DOWN p0 200,225"),
                DemoScreen.events(activity).subList(0, 4));

        int held = bridge.touchDown(0.5f, 0.5f);
        bridge.cancelAllTouches();
        DemoStart.idle();
        assertEquals("CANCEL", DemoScreen.events(activity).get(0));
        assertFalse(bridge.touchUp(held, 0.5f, 0.5f));

        // Seven injections so far; the 30th logs the latency summary.
        int moving = bridge.touchDown(0.1f, 0.1f);
        for (int i = 0; i < 21; i++) bridge.touchMove(moving, 0.1f + i / 100f, 0.1f);
        assertTrue(ShadowLog.getLogsForTag("ShellUserService").isEmpty());
        bridge.touchUp(moving, 0.3f, 0.1f);
        assertTrue(ShadowLog.getLogsForTag("ShellUserService").get(0).msg.endsWith("samples=30"));
    }

    @Test
    public void capturedTouchesComeBackAsFractionsOfTheGivenSizeAndRotation() throws Exception {
        List<String> touches = new CopyOnWriteArrayList<>();
        assertTrue(bridge.startTouchCapture(1000, 2000, Surface.ROTATION_90, new ITouchEventCallback.Stub() {
            @Override public void onTouch(int action, int pointerId, float x, float y) {
                touches.add(String.format(Locale.ROOT, "%d p%d %.2f %.2f", action, pointerId, x, y));
            }
        }));
        append("EV_ABS ABS_MT_SLOT 00000000", "EV_ABS ABS_MT_TRACKING_ID 00000005",
                "EV_ABS ABS_MT_POSITION_X 000001f4", "EV_ABS ABS_MT_POSITION_Y 000005dc", "EV_SYN SYN_REPORT 00000000",
                "EV_ABS ABS_MT_SLOT 00000001", "EV_ABS ABS_MT_TRACKING_ID 00000006",
                "EV_ABS ABS_MT_POSITION_X 00000000", "EV_ABS ABS_MT_POSITION_Y 00000000", "EV_SYN SYN_REPORT 00000000");
        assertTrue(DemoStart.waitFor(() -> touches.size() == 2, 5_000));
        bridge.updateTouchCapture(1000, 2000, Surface.ROTATION_0);
        append("EV_ABS ABS_MT_POSITION_X 000001f4", "EV_ABS ABS_MT_POSITION_Y 000005dc", "EV_SYN SYN_REPORT 00000000",
                "EV_ABS ABS_MT_TRACKING_ID ffffffff", "EV_SYN SYN_REPORT 00000000");
        assertTrue(DemoStart.waitFor(() -> touches.size() == 4, 5_000));
        assertEquals(Arrays.asList("0 p0 0.25 0.50", "0 p1 1.00 0.00", "2 p1 0.50 0.75", "1 p1 0.50 0.75"), touches);

        bridge.stopTouchCapture();
        append("EV_ABS ABS_MT_SLOT 00000000", "EV_ABS ABS_MT_TRACKING_ID ffffffff", "EV_SYN SYN_REPORT 00000000");
        DemoStart.waitFor(() -> false, 1_000);
        assertEquals(4, touches.size());
    }

    /** Adds lines to what the getevent stand-in prints; with none, empties it. */
    static void append(String... lines) throws Exception {
        File device = new File(System.getenv("GETEVENT_SOURCE"));
        if (lines.length == 0) Files.write(device.toPath(), new byte[0]);
        else Files.write(device.toPath(), Arrays.asList(lines), StandardOpenOption.APPEND, StandardOpenOption.CREATE);
    }
}
