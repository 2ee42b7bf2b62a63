/*
 * Stand-in for OpenCV's Java Imgproc under the member names the engine calls. Each member hands
 * the work on to bytedeco's opencv_imgproc, converting the engine's point, size, rect and scalar
 * types; the fixed values (Canny 50 and 150, adaptive block 31 and offset 10, CLAHE clip 2.0,
 * line thickness 2) are plain choices.
 */
package org.opencv.imgproc;

import java.util.List;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.opencv.opencv_core.MatVector;
import org.bytedeco.opencv.opencv_core.Point;
import org.bytedeco.opencv.opencv_core.Point2f;
import org.bytedeco.opencv.opencv_core.Rect;
import org.bytedeco.opencv.opencv_core.RotatedRect;
import org.bytedeco.opencv.opencv_core.Scalar;
import org.bytedeco.opencv.opencv_core.Size;
import org.opencv.core.Mat;

import unnamed.a40;
import unnamed.d60;
import unnamed.l40;
import unnamed.nw;
import unnamed.ow;
import unnamed.w00;
import unnamed.x20;

public final class Imgproc {
    private Imgproc() {
    }

    private static Point point(w00 p) {
        return new Point((int) p.a, (int) p.b);
    }

    private static Size size(d60 s) {
        return new Size((int) s.a, (int) s.b);
    }

    private static Scalar scalar(l40 s) {
        return new Scalar(s.a[0], s.a[1], s.a[2], s.a[3]);
    }

    /** Colour conversion (3 RGBA to BGR, 6 BGR to gray, 40 BGR to HSV, 44 BGR to Lab). */
    public static void m(Mat src, Mat dst, int code) {
        opencv_imgproc.cvtColor(src, dst, code);
    }

    /** Rectangular structuring element. */
    public static Mat t(d60 ksize) {
        return new Mat(opencv_imgproc.getStructuringElement(opencv_imgproc.MORPH_RECT, size(ksize)));
    }

    public static void b(Mat src, Mat dst, d60 ksize) {
        opencv_imgproc.GaussianBlur(src, dst, size(ksize), 0);
    }

    /** Morphology (2 open, 3 close). */
    public static void w(Mat src, Mat dst, int op, Mat kernel) {
        opencv_imgproc.morphologyEx(src, dst, op, kernel);
    }

    /** Threshold chosen by Otsu (type 8 binary, 9 inverted). */
    public static void B(Mat src, Mat dst, int type) {
        opencv_imgproc.threshold(src, dst, 0, 255, type);
    }

    /** Canny edges. */
    public static void a(Mat src, Mat dst) {
        opencv_imgproc.Canny(src, dst, 50, 150);
    }

    public static void n(Mat src, Mat dst, Mat kernel, w00 anchor) {
        opencv_imgproc.dilate(src, dst, kernel, point(anchor), 1, opencv_core.BORDER_CONSTANT,
            opencv_imgproc.morphologyDefaultBorderValue());
    }

    /** Inverted Gaussian adaptive threshold, which turns bubble rings white. */
    public static void c(Mat src, Mat dst) {
        opencv_imgproc.adaptiveThreshold(src, dst, 255, opencv_imgproc.ADAPTIVE_THRESH_GAUSSIAN_C,
            opencv_imgproc.THRESH_BINARY_INV, 31, 10);
    }

    /** Finds contours into ow items (mode 0 external, 1 list; method 1 none, 2 simple). */
    public static void q(Mat img, List contours, Mat hierarchy, int mode, int method) {
        MatVector found = new MatVector();
        opencv_imgproc.findContours(img, found, hierarchy, mode, method);
        for (long i = 0; i < found.size(); i++) contours.add(new ow(new Mat(found.get(i))));
    }

    public static double j(ow contour) {
        return opencv_imgproc.contourArea(contour.points);
    }

    public static x20 f(ow contour) {
        Rect rect = opencv_imgproc.boundingRect(contour.points);
        return new x20(rect.x(), rect.y(), rect.width(), rect.height());
    }

    /** Convex hull as point indices. */
    public static void k(ow contour, nw hull) {
        opencv_imgproc.convexHull(contour.points, hull, false, false);
    }

    /** Closed arc length. */
    public static double e(nw curve) {
        return opencv_imgproc.arcLength(curve, true);
    }

    /** Closed polygon approximation. */
    public static void d(nw curve, nw approx, double epsilon) {
        opencv_imgproc.approxPolyDP(curve, approx, epsilon, true);
    }

    /** Minimum-area rotated rectangle, kept as its four corners. */
    public static a40 v(nw points) {
        RotatedRect rect = opencv_imgproc.minAreaRect(points);
        Point2f corners = new Point2f(4);
        rect.points(corners);
        w00[] result = new w00[4];
        for (int i = 0; i < 4; i++) {
            Point2f corner = corners.getPointer(i);
            result[i] = new w00(corner.x(), corner.y());
        }
        return new a40(result);
    }

    public static boolean u(ow contour) {
        return opencv_imgproc.isContourConvex(contour.points);
    }

    /** Least-squares line fit into four floats: direction, then a point. */
    public static void r(nw points, Mat line) {
        opencv_imgproc.fitLine(points, line, opencv_imgproc.DIST_L2, 0, 0.01, 0.01);
    }

    public static void p(Mat img, ow polygon, l40 color) {
        opencv_imgproc.fillConvexPoly(img, polygon.points, scalar(color));
    }

    public static Mat s(nw src, nw dst) {
        return new Mat(opencv_imgproc.getPerspectiveTransform(src, dst));
    }

    public static void C(Mat src, Mat dst, Mat matrix, d60 dsize) {
        opencv_imgproc.warpPerspective(src, dst, matrix, size(dsize));
    }

    public static void A(Mat src, Mat dst, d60 dsize) {
        opencv_imgproc.resize(src, dst, size(dsize));
    }

    /** Resize by pixel area, for downscaling. */
    public static void z(Mat src, Mat dst, d60 dsize) {
        opencv_imgproc.resize(src, dst, size(dsize), 0, 0, opencv_imgproc.INTER_AREA);
    }

    public static CLAHE l(d60 tiles) {
        return new CLAHE(opencv_imgproc.createCLAHE(2.0, size(tiles)));
    }

    /** Connected components with stats; returns the label count. */
    public static int i(Mat img, Mat labels, Mat stats, Mat centroids) {
        return opencv_imgproc.connectedComponentsWithStats(img, labels, stats, centroids);
    }

    /** Circle; thickness -1 fills it. */
    public static void h(Mat img, w00 center, int radius, l40 color, int thickness) {
        opencv_imgproc.circle(img, point(center), radius, scalar(color), thickness, opencv_imgproc.LINE_8, 0);
    }

    public static void g(Mat img, w00 center, int radius, l40 color) {
        h(img, center, radius, color, 2);
    }

    public static void y(Mat img, w00 from, w00 to, l40 color) {
        opencv_imgproc.rectangle(img, point(from), point(to), scalar(color), 2, opencv_imgproc.LINE_8, 0);
    }

    /** Elliptic arc from one angle to another. */
    public static void o(Mat img, w00 center, d60 axes, double from, double to, l40 color) {
        opencv_imgproc.ellipse(img, point(center), size(axes), 0, from, to, scalar(color), 2,
            opencv_imgproc.LINE_8, 0);
    }

    public static void x(Mat img, String text, w00 origin, double scale, l40 color) {
        opencv_imgproc.putText(img, text, point(origin), opencv_imgproc.FONT_HERSHEY_SIMPLEX, scale,
            scalar(color), 1, opencv_imgproc.LINE_8, false);
    }
}
