/* Stand-in for OpenCV's CvType: a is CV_8UC1, b(depth, channels) makes a type code. */
package unnamed;

public final class hg {
    public static final int a = 0;

    private hg() {
    }

    public static int b(int depth, int channels) {
        return (depth & 7) + ((channels - 1) << 3);
    }
}
