/*
 * Stand-in for the Kotlin standard library's private DelimitedRangesSequence: the index ranges of
 * the text up to each nearest delimiter match, then the tail after the last one.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.ranges.IntRange;
import kotlin.sequences.Sequence;

public final class DelimitedRangesSequence implements Sequence {
    private final CharSequence input;
    private final DelimiterFinder finder;

    public DelimitedRangesSequence(CharSequence input, DelimiterFinder finder) {
        this.input = input;
        this.finder = finder;
    }

    @Override
    public Iterator iterator() {
        return new Iterator() {
            private int start;
            private boolean done;

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public Object next() {
                if (done) throw new NoSuchElementException();
                String text = input.toString();
                int match = -1;
                int length = 0;
                for (Object o : finder.delimiters) {
                    String delimiter = (String) o;
                    // This stub skips an empty delimiter, unlike Kotlin's split, where an empty
                    // delimiter matches at every index and splits "ab" into "", "a", "b" and "".
                    int index = delimiter.isEmpty() ? -1 : text.indexOf(delimiter, start);
                    if (index != -1 && (match == -1 || index < match)) {
                        match = index;
                        length = delimiter.length();
                    }
                }
                IntRange range;
                if (match == -1) {
                    range = new IntRange(start, text.length() - 1);
                    done = true;
                } else {
                    range = new IntRange(start, match - 1);
                    start = match + length;
                }
                return range;
            }
        };
    }
}
