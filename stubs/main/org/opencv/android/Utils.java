// Stand-in for OpenCV's Android-only Utils: copies a Bitmap's pixels into an RGBA Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Converts any Bitmap config to ARGB_8888 before copying its rows into the Mat, whereas OpenCV's
 * Android Utils accepts only ARGB_8888 and RGB_565.
 */
public final class Utils {
    private Utils() {}

    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        Bitmap source = bitmap.getConfig() == Bitmap.Config.ARGB_8888 ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer pixels = ByteBuffer.allocate(source.getRowBytes() * source.getHeight());
        source.copyPixelsToBuffer(pixels);
        mat.create(source.getHeight(), source.getWidth(), CvType.CV_8UC4);
        byte[] row = new byte[source.getWidth() * 4];
        for (int y = 0; y < source.getHeight(); y++) {
            pixels.position(y * source.getRowBytes());
            pixels.get(row);
            mat.put(y, 0, row);
        }
        if (source != bitmap) source.recycle();
    }
}
