/* Stand-in for OpenCV's Java CLAHE: a handle on bytedeco's CLAHE, applied by a(src, dst). */
package org.opencv.imgproc;

import org.opencv.core.Mat;

public final class CLAHE {
    private final org.bytedeco.opencv.opencv_imgproc.CLAHE clahe;

    CLAHE(org.bytedeco.opencv.opencv_imgproc.CLAHE clahe) {
        this.clahe = clahe;
    }

    public void a(Mat src, Mat dst) {
        clahe.apply(src, dst);
    }
}
