package unnamed;

/** A marked bubble of one grid, with its row and choice within that grid and its state. */
public final class GridMark {
    public final int x;
    public final int y;
    public final int radius;
    public final int questionIndex;
    public final int choiceIndex;
    public final String state;

    public GridMark(int x, int y, int radius, int questionIndex, int choiceIndex, String state) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.questionIndex = questionIndex;
        this.choiceIndex = choiceIndex;
        this.state = state;
    }
}
