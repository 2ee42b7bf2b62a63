package unnamed;

/** A marked bubble of a field (digit, letter or booklet), drawn as a ring with its label. */
public final class MarkedCell {
    public final int x;
    public final int y;
    public final int radius;
    public final String label;

    public MarkedCell(int x, int y, int radius, String label) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.label = label;
    }
}
