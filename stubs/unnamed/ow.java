/*
 * Stand-in for OpenCV's MatOfPoint: a contour, held as a Mat of int points (CV_32SC2). It holds
 * the Mat rather than being one, because bytedeco's Mat already has a member named u().
 */
package unnamed;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.opencv.global.opencv_core;
import org.opencv.core.Mat;

public final class ow {
    public final Mat points;

    /** Shares the points of a contour that OpenCV returned. */
    public ow(Mat points) {
        this.points = points;
    }

    public ow(w00[] corners) {
        int[] values = new int[corners.length * 2];
        for (int i = 0; i < corners.length; i++) {
            values[i * 2] = (int) corners[i].a;
            values[i * 2 + 1] = (int) corners[i].b;
        }
        points = new Mat();
        points.create(corners.length, 1, opencv_core.CV_32SC2);
        if (corners.length > 0) new IntPointer(points.data()).put(values);
    }

    public w00[] u() {
        int n = points.checkVector(2);
        w00[] result = new w00[Math.max(n, 0)];
        if (n <= 0) return result;
        int[] values = new int[n * 2];
        new IntPointer(points.data()).get(values);
        for (int i = 0; i < n; i++) result[i] = new w00(values[i * 2], values[i * 2 + 1]);
        return result;
    }

    public void m() {
        points.m();
    }
}
