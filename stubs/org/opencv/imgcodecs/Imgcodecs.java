/*
 * Stand-in for OpenCV's Java Imgcodecs: a reads a colour image (an empty Mat when it cannot),
 * b writes, c writes with parameters; each handed on to bytedeco.
 */
package org.opencv.imgcodecs;

import org.bytedeco.opencv.global.opencv_imgcodecs;
import org.opencv.core.Mat;

import unnamed.nw;

public final class Imgcodecs {
    private Imgcodecs() {
    }

    public static Mat a(String path) {
        return new Mat(opencv_imgcodecs.imread(path, opencv_imgcodecs.IMREAD_COLOR));
    }

    public static boolean b(String path, Mat img) {
        return opencv_imgcodecs.imwrite(path, img);
    }

    public static boolean c(String path, Mat img, nw params) {
        int[] values = new int[(int) params.q()];
        params.i(values);
        return opencv_imgcodecs.imwrite(path, img, values);
    }
}
