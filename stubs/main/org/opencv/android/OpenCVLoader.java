// Stand-in for OpenCV's Android-only loader: loads the desktop natives of org.openpnp:opencv.
package org.opencv.android;

public final class OpenCVLoader {
    private OpenCVLoader() {}

    public static boolean initLocal() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
