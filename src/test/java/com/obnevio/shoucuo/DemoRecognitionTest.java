/*
 * Robolectric tests for the demo screen and image recognition. They cover the demo's touch log, a
 * captured frame going through `RecognitionHub` to the demo's top line, the recognizer's
 * threshold, size and template-reload behavior, row-strided buffer conversion, and
 * `TemplateStore`. The helpers pack bitmaps into RGBA buffers and inject events, then run the main
 * looper.
 */
package com.obnevio.shoucuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUiAutomation;

import stubs.host.DemoStart;

@RunWith(RobolectricTestRunner.class)
public class DemoRecognitionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void demoLogsTouchesAndKeepsTheLastSeven() {
        DemoGameActivity activity = DemoStart.launch();
        long downTime = SystemClock.uptimeMillis();
        inject(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 100, 200, 0));
        inject(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_CANCEL, 100, 200, 0));
        // Before these pairs, a `DOWN` and a `CANCEL` were logged. Three `DOWN`/`UP` pairs bring
        // the total to eight events, and keeping seven drops the first `DOWN`. Newest first, this
        // gives `UP` 322, `DOWN`, and so on, down to `CANCEL` at index 6.
        for (int i = 0; i < 3; i++) {
            inject(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 300, 150, 0));
            inject(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_UP, 320 + i, 160, 0));
        }
        List<String> events = DemoScreen.events(activity);
        assertEquals(7, events.size());
        assertEquals("UP p0 322,160", events.get(0));
        assertEquals("DOWN p0 300,150", events.get(1));
        assertEquals("CANCEL", events.get(6));
    }

    @Test
    public void capturedScreenReachesTheDemoThroughTheHub() {
        DemoGameActivity activity = DemoStart.launch();
        // Before any frame is submitted, the top line shows its waiting text.
        assertEquals("OpenCV: 等待识别服务", DemoScreen.topLine(activity));
        View screen = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The frame is the activity's own rendered view, so it holds whatever target the demo
        // draws.
        screen.draw(new Canvas(frame));
        // Submitted with 64 padding bytes per row, through a direct buffer.
        AimTarget target = submit(frame, 0.8);

        assertNotNull(target);
        // The test expects the target's left edge at 0.72 of the width. Adding 36 px, half the 72
        // px template, gives its centre, expressed as a fraction of the width.
        assertEquals((0.72f * frame.getWidth() + 36) / frame.getWidth(), target.x, 0.01f);
        assertEquals((0.34f * frame.getHeight() + 36) / frame.getHeight(), target.y, 0.01f);
        // `publish` posts to the main handler. Idling runs that post, so the listener can update
        // the top line.
        DemoStart.idle();
        assertTrue(DemoScreen.topLine(activity), DemoScreen.topLine(activity).startsWith("OpenCV: 命中 "));
    }

    @Test
    public void recognizerReturnsNullBelowThresholdOrForASmallFrameAndFollowsTheTemplateFile() {
        AimRecognizer recognizer = new AimRecognizer();
        recognizer.ensureOpenCv();
        Bitmap frame = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise background on every run.
        Random random = new Random(7);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 400; x++) frame.setPixel(x, y, random.nextInt() | 0xFF000000);
        Canvas canvas = new Canvas(frame);
        Bitmap template = TemplateStore.createDemoTemplate(72);
        // The template's left edge is at x = 100. Adding half of its 72 px gives a centre at 136,
        // so the expected x is 136/400 = 0.34.
        canvas.drawBitmap(template, 100, 50, null);
        AimTarget hit = recognizer.recognize(context, rgba(frame), 0.8);
        assertNotNull(hit);
        assertEquals(136f / 400, hit.x, 0.01f);

        // A 60×60 frame is smaller than the 72 px template, so even a 0.1 threshold gives null.
        assertNull(recognizer.recognize(context, rgba(Bitmap.createBitmap(frame, 0, 0, 60, 60)), 0.1));
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(template, 150, 100, null);
        // Even with the template drawn exactly, a threshold of 1.01 gives null.
        assertNull(recognizer.recognize(context, rgba(frame), 1.01));

        // A new template file is loaded on the next frame.
        Bitmap other = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 72; y++) for (int x = 0; x < 72; x++) other.setPixel(x, y, random.nextInt() | 0xFF000000);
        TemplateStore.save(context, other);
        // Moving the timestamp 5 s ahead makes the file look changed to the recognizer, even
        // within the same clock second.
        TemplateStore.file(context).setLastModified(System.currentTimeMillis() + 5_000);
        // The frame still holds the old template, so the new random template finds no match at
        // 0.8.
        assertNull(recognizer.recognize(context, rgba(frame), 0.8));
        recognizer.release();
    }

    @Test
    public void rowStridedBuffersBecomeTheSamePixels() {
        // There are 3 rows of 12 bytes. A 2-pixel-wide RGBA row uses 8 bytes, so each row ends
        // with 4 bytes of padding.
        ByteBuffer padded = ByteBuffer.allocate(3 * 12);
        ByteBuffer direct = ByteBuffer.allocateDirect(3 * 12);
        for (int i = 0; i < 36; i++) {
            padded.put((byte) i);
            direct.put((byte) i);
        }
        // OpenCV is loaded before any `Mat` is built.
        new AimRecognizer().ensureOpenCv();
        // A heap buffer and a direct buffer with the same bytes must give the same pixels.
        Mat copied = AimRecognizer.rgbaMatFromBuffer(padded, 2, 3, 12, 4);
        Mat wrapped = AimRecognizer.rgbaMatFromBuffer(direct, 2, 3, 12, 4);
        // A pixel stride of 5 puts row 1, column 1 at 12 + 5 = 17.
        Mat rgb = AimRecognizer.rgbaMatFromBuffer(padded, 2, 3, 12, 5);
        byte[] pixel = new byte[4];
        for (Mat mat : new Mat[] {copied, wrapped}) {
            assertEquals(CvType.CV_8UC4, mat.type());
            assertEquals(2, mat.cols());
            mat.get(2, 1, pixel);
            // Row 2, column 1 is at byte 2 × 12 + 1 × 4 = 28.
            assertEquals(28, pixel[0]);
        }
        rgb.get(1, 1, pixel);
        assertEquals(17, pixel[0]);
    }

    @Test
    public void templateStoreWritesTheDefaultAndScalesPictures() throws Exception {
        File file = TemplateStore.file(context);
        // An empty template file counts as no template.
        new FileOutputStream(file).close();
        assertTrue(!TemplateStore.hasTemplate(context));
        TemplateStore.ensureDefault(context);
        assertEquals(72, BitmapFactory.decodeFile(file.getPath()).getWidth());

        TemplateStore.save(context, Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The test expects 1080×720 to be saved as 360×240, a third of each side with the aspect
        // ratio kept.
        assertEquals(360, saved.getWidth());
        assertEquals(240, saved.getHeight());
    }

    private AimTarget submit(Bitmap frame, double threshold) {
        // 64 extra bytes per row, so `submitFrame` has to honor the row stride rather than assume
        // tightly packed rows.
        int rowStride = frame.getRowBytes() + 64;
        ByteBuffer pixels = ByteBuffer.allocateDirect(rowStride * frame.getHeight());
        ByteBuffer row = ByteBuffer.allocate(frame.getRowBytes() * frame.getHeight());
        frame.copyPixelsToBuffer(row);
        for (int y = 0; y < frame.getHeight(); y++) {
            pixels.position(y * rowStride);
            // Copies each tightly packed row to the start of its padded row.
            pixels.put(row.array(), y * frame.getRowBytes(), frame.getRowBytes());
        }
        return RecognitionHub.submitFrame(context, pixels, frame.getWidth(), frame.getHeight(), rowStride, 4, threshold);
    }

    private static Mat rgba(Bitmap bitmap) {
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(pixels);
        return AimRecognizer.rgbaMatFromBuffer(pixels, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), 4);
    }

    private static void inject(MotionEvent event) {
        ShadowUiAutomation.injectInputEvent(event);
        event.recycle();
        // Idling lets the activity handle the event before the test reads the log.
        DemoStart.idle();
    }
}
