/*
 * Stand-in for the Kotlin standard library's iterator over the ranges between delimiter matches:
 * each next() gives the text range up to the nearest match, then the tail after the last one.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class kh implements Iterator {
    private final lh ranges;
    private int start;
    private boolean done;

    public kh(lh ranges) {
        this.ranges = ranges;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public Object next() {
        if (done) throw new NoSuchElementException();
        String text = ranges.input.toString();
        int match = -1;
        int length = 0;
        for (Object o : ranges.matcher.delimiters) {
            String delimiter = (String) o;
            int index = delimiter.isEmpty() ? -1 : text.indexOf(delimiter, start);
            if (index != -1 && (match == -1 || index < match)) {
                match = index;
                length = delimiter.length();
            }
        }
        et range;
        if (match == -1) {
            range = new et(start, text.length() - 1);
            done = true;
        } else {
            range = new et(start, match - 1);
            start = match + length;
        }
        return range;
    }
}
