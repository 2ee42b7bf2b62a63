package unnamed;

/** A grid or field box in sheet pixels with the caption drawn above it. */
public final class LabeledBox {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final String label;

    public LabeledBox(int left, int top, int right, int bottom, String label) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.label = label;
    }
}
