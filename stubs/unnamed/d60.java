/* Stand-in for OpenCV's Size: a is the width, b the height. */
package unnamed;

public final class d60 {
    public final double a;
    public final double b;

    public d60(double a, double b) {
        this.a = a;
        this.b = b;
    }
}
