// The start: Robolectric as the host device. It hands the Shizuku server stand-in to the app,
// launches DemoGameActivity, runs a shell command and a key monitor through ShizukuBridge, plays
// touches on the screen (as fingers, or through the bridge), captures touches, hands a capture of
// the screen to RecognitionHub, and writes the screen to a PNG whose path it prints.
// Run: mvn -q test -Dtest=DemoStart [-Dtouches=...] (see README.md).
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.obnevio.shoucuo.AimTarget;
import com.obnevio.shoucuo.DemoGameActivity;
import com.obnevio.shoucuo.ITouchEventCallback;
import com.obnevio.shoucuo.RecognitionHub;
import com.obnevio.shoucuo.ShizukuBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowUiAutomation;

import stubs.shizuku.ShizukuServerStub;

@RunWith(RobolectricTestRunner.class)
public class DemoStart {
    private interface Fingers {
        int down(float x, float y);
        void move(int id, float x, float y);
        void up(int id, float x, float y);
    }

    private View screen;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        screen = launch().getWindow().getDecorView();

        ShizukuServerStub.install(app);
        ShizukuBridge bridge = ShizukuBridge.get();
        bridge.init(app);
        bridge.enableHeartbeat();
        bridge.requestPermission();
        bridge.connect();
        System.out.println("shell ready: " + waitFor(bridge::isShellReady, 10_000));

        String shell = System.getProperty("shell");
        if (shell != null) System.out.print("shell output:\n" + bridge.exec(shell));

        File device = new File(System.getenv().getOrDefault("GETEVENT_SOURCE", "target/getevent.txt"));
        Files.write(device.toPath(), new byte[0]);
        String keys = System.getProperty("keys");
        if (keys != null) {
            AtomicInteger received = new AtomicInteger();
            bridge.startKeyMonitor(line -> {
                received.incrementAndGet();
                System.out.println("key line: " + line);
            });
            List<String> lines = Files.readAllLines(Paths.get(keys));
            Files.write(device.toPath(), lines, StandardOpenOption.APPEND);
            waitFor(() -> received.get() >= lines.size(), 5_000);
            bridge.stopKeyMonitor();
        }

        String capture = System.getProperty("capture");
        if (capture != null) {
            Files.write(device.toPath(), new byte[0]);
            AtomicInteger captured = new AtomicInteger();
            boolean started = bridge.startTouchCapture(screen.getWidth(), screen.getHeight(), 0, new ITouchEventCallback.Stub() {
                @Override public void onTouch(int action, int pointerId, float x, float y) {
                    captured.incrementAndGet();
                    System.out.println(String.format(Locale.ROOT, "captured: %s p%d %.3f, %.3f",
                            MotionEvent.actionToString(action), pointerId, x, y));
                }
            });
            System.out.println("touch capture started: " + started);
            Files.write(device.toPath(), Files.readAllLines(Paths.get(capture)), StandardOpenOption.APPEND);
            waitFor(() -> false, 1_500);
            bridge.stopTouchCapture();
        }

        String touches = System.getProperty("touches");
        if (touches != null) {
            play("bridge".equals(System.getProperty("via")) ? bridgeFingers(bridge) : screenFingers(),
                    points(touches), points(System.getProperty("second", "")));
        }

        if (Boolean.getBoolean("recognize")) {
            Bitmap frame = draw();
            ByteBuffer pixels = ByteBuffer.allocateDirect(frame.getRowBytes() * frame.getHeight());
            frame.copyPixelsToBuffer(pixels);
            AimTarget target = RecognitionHub.submitFrame(app, pixels, frame.getWidth(), frame.getHeight(),
                    frame.getRowBytes(), 4, 0.8);
            System.out.println(target == null ? "recognition: no hit" : String.format(Locale.ROOT,
                    "recognition: hit %.3f at (%.3f, %.3f)", target.score, target.x, target.y));
            idle();
        }

        File png = new File(System.getProperty("png", "target/demo.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
        bridge.disableHeartbeatAndUnbind();
        idle();
    }

    /** Finger one goes down, then finger two; both follow their paths; finger two lifts first. */
    private void play(Fingers fingers, List<float[]> first, List<float[]> second) {
        if (first.isEmpty()) return;
        int one = fingers.down(first.get(0)[0], first.get(0)[1]);
        int two = second.isEmpty() ? -1 : fingers.down(second.get(0)[0], second.get(0)[1]);
        idle();
        for (int i = 1; i < Math.max(first.size(), second.size()); i++) {
            float[] a = first.get(Math.min(i, first.size() - 1));
            fingers.move(one, a[0], a[1]);
            if (two != -1) {
                float[] b = second.get(Math.min(i, second.size() - 1));
                fingers.move(two, b[0], b[1]);
            }
            idle();
        }
        if (two != -1) fingers.up(two, second.get(second.size() - 1)[0], second.get(second.size() - 1)[1]);
        idle();
        fingers.up(one, first.get(first.size() - 1)[0], first.get(first.size() - 1)[1]);
        idle();
    }

    private static Fingers bridgeFingers(ShizukuBridge bridge) {
        return new Fingers() {
            @Override public int down(float x, float y) { return bridge.touchDown(x, y); }
            @Override public void move(int id, float x, float y) { bridge.touchMove(id, x, y); }
            @Override public void up(int id, float x, float y) { bridge.touchUp(id, x, y); }
        };
    }

    /** A user's fingers on the screen: each change is one MotionEvent with every finger down. */
    private Fingers screenFingers() {
        Map<Integer, float[]> down = new LinkedHashMap<>();
        long downTime = SystemClock.uptimeMillis();
        return new Fingers() {
            @Override public int down(float x, float y) {
                int id = down.size();
                down.put(id, new float[] {x, y});
                send(down.size() == 1 ? MotionEvent.ACTION_DOWN : pointerAction(MotionEvent.ACTION_POINTER_DOWN, id));
                return id;
            }
            @Override public void move(int id, float x, float y) {
                down.put(id, new float[] {x, y});
                send(MotionEvent.ACTION_MOVE);
            }
            @Override public void up(int id, float x, float y) {
                down.put(id, new float[] {x, y});
                send(down.size() == 1 ? MotionEvent.ACTION_UP : pointerAction(MotionEvent.ACTION_POINTER_UP, id));
                down.remove(id);
            }
            private int pointerAction(int action, int id) {
                return action | (new ArrayList<>(down.keySet()).indexOf(id) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            }
            private void send(int action) {
                MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[down.size()];
                MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[down.size()];
                int i = 0;
                for (Map.Entry<Integer, float[]> finger : down.entrySet()) {
                    properties[i] = new MotionEvent.PointerProperties();
                    properties[i].id = finger.getKey();
                    properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                    coords[i] = new MotionEvent.PointerCoords();
                    coords[i].x = finger.getValue()[0] * screen.getWidth();
                    coords[i].y = finger.getValue()[1] * screen.getHeight();
                    coords[i].pressure = 1f;
                    i++;
                }
                MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, i, properties, coords,
                        0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
                ShadowUiAutomation.injectInputEvent(event);
                event.recycle();
            }
        };
    }

    /** "0.3,0.5 0.4,0.5": screen fractions, one point a step. */
    private static List<float[]> points(String text) {
        List<float[]> points = new ArrayList<>();
        for (String point : text.trim().split("\\s+")) {
            if (point.isEmpty()) continue;
            String[] xy = point.split(",");
            points.add(new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[1])});
        }
        return points;
    }

    private Bitmap draw() {
        idle();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Opens DemoGameActivity as the launcher does. The host is a device whose natural orientation
     * is landscape: its screen is wide at rotation 0, so that screen fractions map onto it without
     * a turn.
     */
    public static DemoGameActivity launch() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        DemoGameActivity activity = Robolectric.buildActivity(DemoGameActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    /** Lets the main thread run what other threads posted, in real time, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
