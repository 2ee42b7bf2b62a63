/*
 * Stand-in for OpenCV's Android OpenCVLoader: initLocal loads the native library of OpenCV's Java
 * API from the served bytedeco OpenCV, true when it loads, false when it cannot.
 */
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public final class OpenCVLoader {
    private OpenCVLoader() {
    }

    public static boolean initLocal() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable failed) {
            return false;
        }
    }
}
