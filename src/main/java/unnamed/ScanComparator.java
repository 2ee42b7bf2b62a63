package unnamed;

import java.util.Comparator;

import kotlin.Pair;

/**
 * The orderings the engine sorts by, the case chosen by the number: 0 grid regions
 * ({left, top, right, bottom}) by left edge; 1 bubbles by y; 2 bubbles by x; 3 bubbles by radius,
 * largest first; 4 field readings by left edge; 5 histogram peaks by height, highest first.
 */
public final class ScanComparator implements Comparator {
    private final int kind;

    public ScanComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (kind) {
            case 0:
                return Integer.compare(((int[]) first)[0], ((int[]) second)[0]);
            case 1:
                return Double.compare(((BubbleCandidate) first).y, ((BubbleCandidate) second).y);
            case 2:
                return Double.compare(((BubbleCandidate) first).x, ((BubbleCandidate) second).x);
            case 3:
                return Double.compare(((BubbleCandidate) second).radius, ((BubbleCandidate) first).radius);
            case 4:
                return Integer.compare(((FieldReading) first).box[0], ((FieldReading) second).box[0]);
            default:
                return Double.compare(((Number) ((Pair) second).getFirst()).doubleValue(),
                    ((Number) ((Pair) first).getFirst()).doubleValue());
        }
    }
}
