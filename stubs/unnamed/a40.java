/* Stand-in for OpenCV's RotatedRect, holding the four corners that OpenCV computed for it. */
package unnamed;

public final class a40 {
    private final w00[] corners;

    public a40(w00[] corners) {
        this.corners = corners;
    }

    public void a(w00[] out) {
        for (int i = 0; i < 4; i++) {
            out[i].a = corners[i].a;
            out[i].b = corners[i].b;
        }
    }
}
