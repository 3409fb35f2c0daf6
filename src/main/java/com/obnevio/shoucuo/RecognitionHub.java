package com.obnevio.shoucuo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.opencv.core.Mat;

/**
 * Joins the screen frames to one AimRecognizer and hands each hit to the listeners on the main
 * thread.
 */
public final class RecognitionHub {
    public interface Listener { void onTarget(AimTarget target); }

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final AimRecognizer RECOGNIZER = new AimRecognizer();

    private RecognitionHub() {}

    public static void addListener(Listener listener) { if (!LISTENERS.contains(listener)) LISTENERS.add(listener); }
    public static void removeListener(Listener listener) { LISTENERS.remove(listener); }

    private static void publish(AimTarget target) {
        MAIN_HANDLER.post(() -> {
            for (Listener listener : LISTENERS) listener.onTarget(target);
        });
    }

    /**
     * Matches one RGBA frame (the buffer form of AimRecognizer.rgbaMatFromBuffer) and publishes a
     * hit. Returns the hit, or null.
     */
    public static AimTarget submitFrame(Context context, ByteBuffer buffer, int width, int height,
            int rowStride, int pixelStride, double threshold) {
        synchronized (RECOGNIZER) {
            if (!RECOGNIZER.ensureOpenCv()) return null;
            Mat frame = AimRecognizer.rgbaMatFromBuffer(buffer, width, height, rowStride, pixelStride);
            try {
                AimTarget target = RECOGNIZER.recognize(context, frame, threshold);
                if (target != null) publish(target);
                return target;
            } finally {
                frame.release();
            }
        }
    }
}
