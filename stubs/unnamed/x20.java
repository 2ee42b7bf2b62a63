/* Stand-in for OpenCV's Rect: a, b the top-left corner, c the width, d the height. */
package unnamed;

public final class x20 {
    public final int a;
    public final int b;
    public final int c;
    public final int d;

    public x20(int a, int b, int c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
