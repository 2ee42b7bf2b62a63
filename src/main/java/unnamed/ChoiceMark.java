package unnamed;

/** A marked answer bubble with its section and its question index within that section. */
public final class ChoiceMark {
    public final int x;
    public final int y;
    public final int radius;
    public final int sectionIndex;
    public final int questionIndex;
    public final int choiceIndex;
    public final String state;

    public ChoiceMark(int x, int y, int radius, int sectionIndex, int questionIndex, int choiceIndex,
                      String state) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.sectionIndex = sectionIndex;
        this.questionIndex = questionIndex;
        this.choiceIndex = choiceIndex;
        this.state = state;
    }
}
