/*
 * Stand-in for OpenCV's MatOfInt and MatOfPoint2f, one class for both: a Mat read and written as
 * ints, or built from points as float pairs (CV_32FC2).
 */
package unnamed;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.opencv.global.opencv_core;
import org.opencv.core.Mat;

public final class nw extends Mat {
    public nw() {
    }

    public nw(w00[] points) {
        float[] values = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            values[i * 2] = (float) points[i].a;
            values[i * 2 + 1] = (float) points[i].b;
        }
        create(points.length, 1, opencv_core.CV_32FC2);
        if (points.length > 0) new FloatPointer(data()).put(values);
    }

    /** Element count for the given channel count, negative when the shape does not fit. */
    public int a(int channels) {
        return checkVector(channels);
    }

    public void i(int[] out) {
        new IntPointer(data()).get(out);
    }

    public long q() {
        return total();
    }

    public void e(int rows, int type) {
        create(rows, 1, type);
    }

    public void l(int[] values) {
        new IntPointer(data()).put(values);
    }
}
