/* Stand-in for the Kotlin standard library's in-place sort (v) and sortWith (w). */
package unnamed;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class qe {
    private qe() {
    }

    public static void v(List list) {
        Collections.sort(list);
    }

    public static void w(List list, Comparator comparator) {
        list.sort(comparator);
    }
}
