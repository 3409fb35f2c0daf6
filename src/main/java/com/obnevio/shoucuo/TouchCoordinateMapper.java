/*
 * Converts a touch point given as fractions of the screen into pixel coordinates of a surface
 * turned by a number of quarter turns, clamping the result inside the surface. unmap converts a
 * pixel point back into fractions.
 */
package com.obnevio.shoucuo;

import android.view.Surface;

final class TouchCoordinateMapper {
    private TouchCoordinateMapper() {}

    /**
     * Allocates a new array; mapInto fills a caller's array instead.
     */
    static float[] map(
            float x,
            float y,
            int mappedWidth,
            int mappedHeight,
            int quarterTurns) {
        float[] point = new float[2];
        mapInto(x, y, mappedWidth, mappedHeight, quarterTurns, point);
        return point;
    }

    static void mapInto(
            float x,
            float y,
            int mappedWidth,
            int mappedHeight,
            int quarterTurns,
            float[] point) {
        // A size of at least 1 keeps the clamp bounds from going negative when a dimension is zero
        // or negative.
        float width = Math.max(1, mappedWidth);
        float height = Math.max(1, mappedHeight);
        float mappedX;
        float mappedY;
        switch (quarterTurns) {
            // For example, x=0.25, y=0.5 on 1000x2000 gives (500, 1500).
            case Surface.ROTATION_90:
                mappedX = y * width;
                mappedY = (1f - x) * height;
                break;
            case Surface.ROTATION_180:
                mappedX = (1f - x) * width;
                mappedY = (1f - y) * height;
                break;
            case Surface.ROTATION_270:
                mappedX = (1f - y) * width;
                mappedY = x * height;
                break;
            case Surface.ROTATION_0:
            // Any value other than the three rotations is treated as no rotation.
            default:
                mappedX = x * width;
                mappedY = y * height;
                break;
        }
        // Results are clamped to the last pixel; for example x=1 on width 1000 gives 999, not
        // 1000.
        point[0] = Math.max(0f, Math.min(width - 1f, mappedX));
        point[1] = Math.max(0f, Math.min(height - 1f, mappedY));
    }

    /**
     * The inverse of mapInto: a point in the mapped pixels back to screen fractions, for the same
     * size and quarterTurns.
     */
    static float[] unmap(float mappedX, float mappedY, int mappedWidth, int mappedHeight, int quarterTurns) {
        // No clamping happens here, so a point clamped by mapInto does not return exactly; for
        // example 999 of 1000 gives 0.999.
        float u = mappedX / Math.max(1, mappedWidth);
        float v = mappedY / Math.max(1, mappedHeight);
        switch (quarterTurns) {
            case Surface.ROTATION_90: return new float[] {1f - v, u};
            case Surface.ROTATION_180: return new float[] {1f - u, 1f - v};
            case Surface.ROTATION_270: return new float[] {v, 1f - u};
            default: return new float[] {u, v};
        }
    }
}
