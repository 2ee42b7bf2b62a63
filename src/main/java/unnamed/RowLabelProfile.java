package unnamed;

/**
 * The question-number strip left of a grid: head median width, head over tail width, and head
 * median glyph count.
 */
public final class RowLabelProfile {
    public final double width;
    public final double widthRatio;
    public final double componentCount;

    public RowLabelProfile(double width, double widthRatio, double componentCount) {
        this.width = width;
        this.widthRatio = widthRatio;
        this.componentCount = componentCount;
    }
}
