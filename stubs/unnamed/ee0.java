/*
 * Stand-in for the Kotlin standard library's listOf(item) (l), and for the OpenCV loader (k),
 * which here loads the native libraries of the served bytedeco OpenCV: true when they load,
 * false when they cannot.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.global.opencv_objdetect;

public final class ee0 {
    private ee0() {
    }

    public static List l(Object item) {
        return Collections.singletonList(item);
    }

    public static boolean k() {
        try {
            Loader.load(opencv_core.class);
            Loader.load(opencv_imgproc.class);
            Loader.load(opencv_imgcodecs.class);
            Loader.load(opencv_objdetect.class);
            return true;
        } catch (Throwable failed) {
            return false;
        }
    }
}
