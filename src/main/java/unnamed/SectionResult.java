/*
 * Carries one answer section as final fields that the constructor sets once: its index and name,
 * its question and choice counts, and per-question lists of answers, mark states, other choices
 * and row levels. The constructor stores the four lists exactly as passed, without copying them,
 * so later changes by the caller show through.
 */
package unnamed;

import java.util.List;

/** One answer section: merged grids with their answers, row states, extra choices and levels. */
public final class SectionResult {
    public final int index;
    public final String name;
    public final int questionCount;
    public final int choiceCount;
    public final List answers;
    public final List markStates;
    public final List otherChoices;
    public final List rowLevels;

    public SectionResult(int index, String name, int questionCount, int choiceCount, List answers,
                         List markStates, List otherChoices, List rowLevels) {
        this.index = index;
        this.name = name;
        this.questionCount = questionCount;
        this.choiceCount = choiceCount;
        this.answers = answers;
        this.markStates = markStates;
        this.otherChoices = otherChoices;
        this.rowLevels = rowLevels;
    }
}
