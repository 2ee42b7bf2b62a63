/*
 * Describes one answer grid. The final fields, all given to the constructor, fix its choice and
 * question counts, the per-row picks and levels, the column and row centres, its box, the bubble
 * radius, the first row's y and the row pitch, and the row-label profile. The five non-final lists
 * stay null until they are assigned after the shared mark threshold is known, so any code that
 * reads them must run after that step.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One answer grid found by scanAnswerGrids; answers, markStates, otherChoices, normalizedLevels
 * and marks are set once the shared mark threshold is known.
 */
public final class GridBlock {
    public final int choiceCount;
    public final int questionCount;
    public final ArrayList rowPicks;
    public final ArrayList rowLevels;
    public final List columnXs;
    public final List rowYs;
    public final int[] box;
    public final double radius;
    public final double firstRowY;
    public final double rowPitch;
    public final RowLabelProfile rowLabels;
    public List answers;
    public List markStates;
    public List otherChoices;
    public List normalizedLevels;
    public List marks;

    public GridBlock(int choiceCount, int questionCount, ArrayList rowPicks, ArrayList rowLevels,
                     List columnXs, List rowYs, int[] box, double radius, double firstRowY,
                     double rowPitch, RowLabelProfile rowLabels) {
        this.choiceCount = choiceCount;
        this.questionCount = questionCount;
        this.rowPicks = rowPicks;
        this.rowLevels = rowLevels;
        this.columnXs = columnXs;
        this.rowYs = rowYs;
        this.box = box;
        this.radius = radius;
        this.firstRowY = firstRowY;
        this.rowPitch = rowPitch;
        this.rowLabels = rowLabels;
    }
}
