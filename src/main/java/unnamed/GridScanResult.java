package unnamed;

import java.util.List;

/** What scanAnswerGrids returns: sections, marks, grid boxes and the shared mark threshold. */
public final class GridScanResult {
    public final List sections;
    public final List choiceMarks;
    public final List gridBoxes;
    public final double markThreshold;

    public GridScanResult(List sections, List choiceMarks, List gridBoxes, double markThreshold) {
        this.sections = sections;
        this.choiceMarks = choiceMarks;
        this.gridBoxes = gridBoxes;
        this.markThreshold = markThreshold;
    }
}
