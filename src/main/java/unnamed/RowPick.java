package unnamed;

/** The darkest choice of one grid row and its contrast against the row's reference level. */
public final class RowPick {
    public final int question;
    public final int choice;
    public final double contrast;

    public RowPick(int question, int choice, double contrast) {
        this.question = question;
        this.choice = choice;
        this.contrast = contrast;
    }
}
