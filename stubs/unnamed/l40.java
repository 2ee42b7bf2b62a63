/* Stand-in for OpenCV's Scalar: up to four values, the rest zero. */
package unnamed;

public final class l40 {
    public final double[] a;

    public l40(double v0) {
        this(v0, 0.0, 0.0);
    }

    public l40(double v0, double v1, double v2) {
        this.a = new double[]{v0, v1, v2, 0.0};
    }
}
