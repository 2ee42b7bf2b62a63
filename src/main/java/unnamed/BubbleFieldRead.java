package unnamed;

import java.util.ArrayList;

/** What buildRowText read from a field: the text, its marked cells and the suspect columns. */
public final class BubbleFieldRead {
    public final String text;
    public final ArrayList cells;
    public final ArrayList suspectColumns;
    public final int markedCount;

    public BubbleFieldRead(String text, ArrayList cells, ArrayList suspectColumns, int markedCount) {
        this.text = text;
        this.cells = cells;
        this.suspectColumns = suspectColumns;
        this.markedCount = markedCount;
    }
}
