package unnamed;

import java.util.Comparator;

/**
 * Applies the given ordering and breaks its ties by a second key; case 0 orders field readings by
 * their top edge.
 */
public final class ThenByComparator implements Comparator {
    private final int kind;
    private final Comparator first;

    public ThenByComparator(int kind, Comparator first) {
        this.kind = kind;
        this.first = first;
    }

    @Override
    public int compare(Object a, Object b) {
        int result = first.compare(a, b);
        if (result != 0 || kind != 0) return result;
        return Integer.compare(((FieldReading) a).box[1], ((FieldReading) b).box[1]);
    }
}
