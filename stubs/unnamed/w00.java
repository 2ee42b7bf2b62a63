/* Stand-in for OpenCV's Point: a is x, b is y. */
package unnamed;

public final class w00 {
    public double a;
    public double b;

    public w00() {
    }

    public w00(double a, double b) {
        this.a = a;
        this.b = b;
    }
}
