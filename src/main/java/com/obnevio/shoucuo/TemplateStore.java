/*
 * Stores one template image as a PNG in the app's files directory, downscaling it so the longer
 * side is at most 360 pixels. When no file exists, it can draw a crosshair image and store that
 * instead.
 */
package com.obnevio.shoucuo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;

public final class TemplateStore {
    private static final String FILE_NAME = "aim_template.png";

    private TemplateStore() {}

    public static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    public static boolean hasTemplate(Context context) {
        File file = file(context);
        // A zero-length file counts as no template.
        return file.isFile() && file.length() > 0;
    }

    public static void save(Context context, Bitmap source) {
        Bitmap output = source;
        int maxDimension = Math.max(source.getWidth(), source.getHeight());
        // For example, 1080x720 scales by 1/3 to 360x240. The minimum of 8 turns 2000x10, which
        // would scale to 360x2, into 360x8.
        if (maxDimension > 360) {
            float scale = 360f / maxDimension;
            int width = Math.max(8, Math.round(source.getWidth() * scale));
            int height = Math.max(8, Math.round(source.getHeight() * scale));
            output = Bitmap.createScaledBitmap(source, width, height, true);
        }
        // Overwrites any earlier template.
        try (FileOutputStream out = new FileOutputStream(file(context))) {
            output.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ignored) {
            // Saving is best effort.
        } finally {
            // Only the scaled copy made here is recycled; the caller keeps ownership of source.
            if (output != source && !output.isRecycled()) output.recycle();
        }
    }

    public static void ensureDefault(Context context) {
        if (hasTemplate(context)) return;
        // A 72-pixel demo is drawn and then recycled after saving, since save never recycles its
        // source.
        Bitmap demo = createDemoTemplate(72);
        try { save(context, demo); } finally { demo.recycle(); }
    }

    /**
     * Every size is proportional to size. At 72 the corner radius is 8.64, the ring radius is
     * 20.16 with a 3.96 stroke, and the dot radius is 3.96. The four tick lines cover 0.18 to 0.36
     * and 0.64 to 0.82 of the width, leaving the centre open.
     */
    public static Bitmap createDemoTemplate(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(Color.rgb(16, 22, 34));
        canvas.drawRoundRect(0f, 0f, size, size, size * 0.12f, size * 0.12f, background);

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Math.max(2f, size * 0.055f));
        ring.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size * 0.28f, ring);

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStrokeWidth(Math.max(2f, size * 0.04f));
        line.setColor(Color.WHITE);
        canvas.drawLine(size * 0.18f, size / 2f, size * 0.36f, size / 2f, line);
        canvas.drawLine(size * 0.64f, size / 2f, size * 0.82f, size / 2f, line);
        canvas.drawLine(size / 2f, size * 0.18f, size / 2f, size * 0.36f, line);
        canvas.drawLine(size / 2f, size * 0.64f, size / 2f, size * 0.82f, line);

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(Color.rgb(255, 189, 89));
        canvas.drawCircle(size / 2f, size / 2f, size * 0.055f, dot);
        return bitmap;
    }
}
