package com.obnevio.shoucuo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Matches a grayscale template image against screen frames. It keeps native Mats across calls, so
 * release() must be called to free them.
 */
public final class AimRecognizer {
    private Mat matchResult;
    private boolean nativeReady;
    private Mat screenGray;
    private Mat templateGray;
    private long templateModified;

    /**
     * Only success is cached, so a failed init is tried again on the next call.
     */
    public boolean ensureOpenCv() {
        if (!nativeReady) nativeReady = OpenCVLoader.initLocal();
        return nativeReady;
    }

    public boolean hasTemplate(Context context) {
        return TemplateStore.hasTemplate(context);
    }

    /**
     * Rebuilds the template from TemplateStore's file. If decoding fails, every cached Mat is
     * dropped, including the screen and result buffers.
     */
    public void reload(Context context) {
        TemplateStore.ensureDefault(context);
        Bitmap bitmap = BitmapFactory.decodeFile(TemplateStore.file(context).getAbsolutePath());
        if (bitmap == null) {
            release();
            return;
        }
        Mat rgba = new Mat();
        Mat gray = null;
        try {
            Utils.bitmapToMat(bitmap, rgba);
            gray = new Mat();
            Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY);
            // The old template is freed only after conversion succeeded, so an exception keeps the
            // previous one.
            if (templateGray != null) templateGray.release();
            templateGray = gray;
            // Cleared after the hand-off so the finally block does not release the new template.
            gray = null;
            // Recorded after a successful load so that recognize() can spot later changes to the
            // file.
            templateModified = TemplateStore.file(context).lastModified();
        } finally {
            rgba.release();
            if (gray != null) gray.release();
            bitmap.recycle();
        }
    }

    /**
     * Returns null if OpenCV is not ready, there is no template, the frame is smaller than the
     * template, the best score is below threshold, or OpenCV throws. Otherwise it returns the
     * centre of the match as a fraction of the frame size.
     */
    public AimTarget recognize(Context context, Mat screenRgba, double threshold) {
        if (!ensureOpenCv()) return null;
        long modified = TemplateStore.file(context).lastModified();
        // Any change to the modification time triggers a reload, whether it moved forward or back.
        if (templateGray == null || modified != templateModified) reload(context);
        if (templateGray == null || templateGray.empty()) return null;
        // Reused across frames to avoid allocating native memory on every call.
        if (screenGray == null) screenGray = new Mat();
        if (matchResult == null) matchResult = new Mat();
        try {
            Imgproc.cvtColor(screenRgba, screenGray, Imgproc.COLOR_RGBA2GRAY);
            // matchTemplate needs the template to fit inside the image in both dimensions.
            if (screenGray.cols() < templateGray.cols() || screenGray.rows() < templateGray.rows()) return null;
            // TM_CCOEFF_NORMED scores fall in -1..1, with the maximum as the best match, so
            // threshold uses that scale.
            Imgproc.matchTemplate(screenGray, templateGray, matchResult, Imgproc.TM_CCOEFF_NORMED);
            Core.MinMaxLocResult result = Core.minMaxLoc(matchResult);
            if (result.maxVal < threshold) return null;
            // Example: frame 1080 wide, template 100 wide, maxLoc.x 490 gives (490 + 50) / 1080 =
            // 0.5.
            float centerX = (float) ((result.maxLoc.x + templateGray.cols() / 2.0) / screenGray.cols());
            float centerY = (float) ((result.maxLoc.y + templateGray.rows() / 2.0) / screenGray.rows());
            return new AimTarget(centerX, centerY, result.maxVal, System.currentTimeMillis());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public boolean hasTemplateLoaded() {
        return templateGray != null && !templateGray.empty();
    }

    public void release() {
        if (templateGray != null) { templateGray.release(); templateGray = null; }
        if (screenGray != null) { screenGray.release(); screenGray = null; }
        if (matchResult != null) { matchResult.release(); matchResult = null; }
        templateModified = 0L;
    }

    /**
     * Builds a CV_8UC4 Mat from a row-strided buffer, and the caller owns the result. The wrapping
     * path shares memory with the buffer, so the buffer must stay alive while the Mat is used.
     */
    public static Mat rgbaMatFromBuffer(ByteBuffer buffer, int width, int height, int rowStride, int pixelStride) {
        ByteBuffer source = buffer.duplicate();
        ((Buffer) source).rewind();
        // Packed RGBA in a direct buffer can be wrapped without copying.
        if (pixelStride == 4 && source.isDirect() && rowStride >= width * 4 && source.capacity() >= rowStride * height) {
            // Example: width 1080 and rowStride 4352 give 1088 columns, which are then cropped to
            // 1080.
            int stride = rowStride / 4;
            Mat wrapped = new Mat(height, stride, CvType.CV_8UC4, source);
            if (stride == width) return wrapped;
            // The submat shares the data, so releasing the wider header leaves the crop valid.
            Mat cropped = wrapped.submat(0, height, 0, width);
            wrapped.release();
            return cropped;
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        // One row buffer is reused for every row. Rows after an early break are left unwritten.
        byte[] row = new byte[width * 4];
        for (int y = 0; y < height; y++) {
            int base = y * rowStride;
            if (pixelStride == 4) {
                // Stops at the first row that would read past the buffer limit.
                if (base + row.length > source.limit()) break;
                ((Buffer) source).position(base);
                source.get(row, 0, row.length);
            } else {
                // Copies the first four bytes at each pixel start into packed RGBA.
                for (int x = 0; x < width; x++) {
                    int src = base + x * pixelStride;
                    int dst = x * 4;
                    if (src + 3 >= source.limit()) break;
                    row[dst] = source.get(src);
                    row[dst + 1] = source.get(src + 1);
                    row[dst + 2] = source.get(src + 2);
                    row[dst + 3] = source.get(src + 3);
                }
            }
            mat.put(y, 0, row);
        }
        return mat;
    }
}
