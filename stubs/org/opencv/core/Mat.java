/*
 * Stand-in for OpenCV's Java Mat under the member names the engine calls, each handed on to the
 * served bytedeco OpenCV Mat that this class extends.
 */
package org.opencv.core;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.indexer.Indexer;
import org.bytedeco.opencv.opencv_core.Rect;

import unnamed.d60;
import unnamed.x20;

public class Mat extends org.bytedeco.opencv.opencv_core.Mat {
    public Mat() {
    }

    /** Shares the pixels of a Mat that bytedeco returned. */
    public Mat(org.bytedeco.opencv.opencv_core.Mat shared) {
        super(shared);
    }

    public void m() {
        release();
    }

    public int n() {
        return rows();
    }

    public int c() {
        return cols();
    }

    public boolean f() {
        return empty();
    }

    public void d(Mat target) {
        copyTo(target);
    }

    public d60 o() {
        return new d60(cols(), rows());
    }

    @Override
    public Mat clone() {
        Mat copy = new Mat();
        copyTo(copy);
        return copy;
    }

    /** The sub-matrix inside the rectangle; it shares this Mat's pixels. */
    public Mat p(x20 rect) {
        return new Mat(apply(new Rect(rect.a, rect.b, rect.c, rect.d)));
    }

    public void g(byte[] out) {
        new BytePointer(ptr(0, 0)).get(out);
    }

    public void h(float[] out) {
        new FloatPointer(ptr(0, 0)).get(out);
    }

    /** The channel values of one cell. */
    public double[] j(int row, int col) {
        double[] values = new double[channels()];
        try (Indexer indexer = createIndexer()) {
            for (int k = 0; k < values.length; k++) values[k] = indexer.getDouble(row, col, k);
        }
        return values;
    }

    public static Mat s(int rows, int cols, int type) {
        return new Mat(zeros(rows, cols, type).asMat());
    }

    public static Mat t(d60 size, int type) {
        return s((int) size.b, (int) size.a, type);
    }
}
