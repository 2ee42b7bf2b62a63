/* Stand-in for OpenCV's Java Core under the member names the engine calls, handed on to bytedeco. */
package org.opencv.core;

import java.util.List;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Scalar;

import unnamed.l40;

public final class Core {
    private Core() {
    }

    /** Bitwise and. */
    public static void a(Mat first, Mat second, Mat dst) {
        opencv_core.bitwise_and(first, second, dst);
    }

    /** Compares each element with the scalar (cmp 1 greater, 3 less): 255 where it holds. */
    public static void b(Mat src, l40 value, Mat dst, int cmp) {
        try (org.bytedeco.opencv.opencv_core.Mat scalar = new org.bytedeco.opencv.opencv_core.Mat(
                1, 1, opencv_core.CV_64FC1, new Scalar(value.a[0]))) {
            opencv_core.compare(src, scalar, dst, cmp);
        }
    }

    /** Count of non-zero elements. */
    public static int c(Mat src) {
        return opencv_core.countNonZero(src);
    }

    /** Mean of each channel. */
    public static l40 e(Mat src) {
        Scalar mean = opencv_core.mean(src);
        return new l40(mean.get(0), mean.get(1), mean.get(2));
    }

    /** Splits into single-channel planes. */
    public static void f(Mat src, List planes) {
        MatVector split = new MatVector();
        opencv_core.split(src, split);
        for (long i = 0; i < split.size(); i++) planes.add(new Mat(split.get(i)));
    }
}
