/*
 * Stand-in for the Kotlin standard library's private delimiter search of split: the delimiters
 * to find.
 */
package unnamed;

import java.util.List;

public final class DelimiterFinder {
    final List delimiters;

    public DelimiterFinder(List delimiters) {
        this.delimiters = delimiters;
    }
}
