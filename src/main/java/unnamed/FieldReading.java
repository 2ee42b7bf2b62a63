/*
 * Holds one accepted number or letter field as final references set once by the constructor: the
 * read value, its cells and suspect columns, the marked count, the grid's column and row counts,
 * and its box. ScanComparator case 4 sorts readings by box[0], and ThenByComparator case 0 breaks
 * ties by box[1].
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** An accepted number or letter field of detectSections, with its grid size and box. */
public final class FieldReading {
    public final String value;
    public final List cells;
    public final ArrayList suspectColumns;
    public final int markedCount;
    public final int columns;
    public final int rows;
    public final int[] box;

    public FieldReading(String value, List cells, ArrayList suspectColumns, int markedCount,
                        int columns, int rows, int[] box) {
        this.value = value;
        this.cells = cells;
        this.suspectColumns = suspectColumns;
        this.markedCount = markedCount;
        this.columns = columns;
        this.rows = rows;
        this.box = box;
    }

    public final String getValue() {
        return value;
    }
}
