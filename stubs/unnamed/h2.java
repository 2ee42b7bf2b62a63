/* Stand-in for the Kotlin standard library's IntArray.asList. */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class h2 {
    private h2() {
    }

    public static List H(int[] values) {
        ArrayList list = new ArrayList(values.length);
        for (int value : values) list.add(Integer.valueOf(value));
        return list;
    }
}
