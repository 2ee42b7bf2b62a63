package unnamed;

/**
 * One roughly circular blob found by findBubbleCandidates: its centre, its radius (half the longer
 * side of its bounding box) and its circularity 4πA/P².
 */
public final class BubbleCandidate {
    public final double x;
    public final double y;
    public final double radius;
    public final double circularity;

    public BubbleCandidate(double x, double y, double radius, double circularity) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.circularity = circularity;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }
}
