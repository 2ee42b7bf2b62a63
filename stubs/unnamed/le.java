/*
 * Stand-in for Kotlin standard library collection helpers: first (B), last (D), min (F) and
 * max (E) as double, sorted (G, H), take (I), toList (K) and drop(1) (A).
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class le {
    private le() {
    }

    public static Object B(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(0);
    }

    public static Object D(List list) {
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(list.size() - 1);
    }

    public static double F(Iterable values) {
        Iterator it = values.iterator();
        if (!it.hasNext()) throw new NoSuchElementException();
        double min = ((Number) it.next()).doubleValue();
        while (it.hasNext()) min = Math.min(min, ((Number) it.next()).doubleValue());
        return min;
    }

    public static double E(Iterable values) {
        Iterator it = values.iterator();
        if (!it.hasNext()) throw new NoSuchElementException();
        double max = ((Number) it.next()).doubleValue();
        while (it.hasNext()) max = Math.max(max, ((Number) it.next()).doubleValue());
        return max;
    }

    public static List G(Iterable values) {
        ArrayList copy = K(values);
        Collections.sort(copy);
        return copy;
    }

    public static List H(Iterable values, Comparator comparator) {
        ArrayList copy = K(values);
        copy.sort(comparator);
        return copy;
    }

    public static List I(Iterable values, int n) {
        ArrayList taken = new ArrayList();
        for (Object value : values) {
            if (taken.size() >= n) break;
            taken.add(value);
        }
        return taken;
    }

    public static ArrayList K(Iterable values) {
        ArrayList copy = new ArrayList();
        for (Object value : values) copy.add(value);
        return copy;
    }

    public static List A(Iterable values) {
        ArrayList rest = K(values);
        if (!rest.isEmpty()) rest.remove(0);
        return rest;
    }
}
