/* Stand-in for the Kotlin standard library's Sequence.asIterable over the ranges of lh. */
package unnamed;

import java.util.Iterator;

public final class v40 implements Iterable {
    private final lh ranges;

    public v40(lh ranges) {
        this.ranges = ranges;
    }

    @Override
    public Iterator iterator() {
        return new kh(ranges);
    }
}
