/* Stand-in for the Kotlin standard library's empty immutable list; g is its one instance. */
package unnamed;

import java.util.AbstractList;

public final class yi extends AbstractList {
    public static final yi g = new yi();

    private yi() {
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + '.');
    }

    @Override
    public int size() {
        return 0;
    }
}
