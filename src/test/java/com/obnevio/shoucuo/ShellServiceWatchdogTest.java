package com.obnevio.shoucuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.DemoStart;

@RunWith(RobolectricTestRunner.class)
public class ShellServiceWatchdogTest {
    @Test
    public void serviceLiftsTouchesAndStopsMonitorsWhenHeartbeatsStop() throws Exception {
        ShizukuBridgeTest.append();
        DemoGameActivity activity = DemoStart.launch();
        // Made as Shizuku makes it; the app calls heartbeat once and then no more.
        ShellUserService service = new ShellUserService(RuntimeEnvironment.getApplication());
        List<String> lines = new CopyOnWriteArrayList<>();
        service.startKeyMonitor(new IKeyEventCallback.Stub() {
            @Override public void onLine(String line) { lines.add(line); }
        });
        assertTrue(service.startTouchCapture(800, 450, 0, new ITouchEventCallback.Stub() {
            @Override public void onTouch(int action, int pointerId, float x, float y) { lines.add("touch"); }
        }));
        assertEquals(42L, service.heartbeat(42L));
        service.touchDown(0.5f, 0.25f);
        DemoStart.waitFor(() -> false, 6_000);
        assertEquals("DOWN p0 400,113", DemoScreen.events(activity).get(0));

        assertTrue(DemoStart.waitFor(() -> DemoScreen.events(activity).get(0).startsWith("UP p0"), 6_000));
        ShizukuBridgeTest.append("EV_KEY KEY_A DOWN", "EV_ABS ABS_MT_TRACKING_ID 00000001", "EV_SYN SYN_REPORT 00000000");
        DemoStart.waitFor(() -> false, 1_000);
        assertTrue(lines.toString(), lines.isEmpty());
    }
}
