/* Stand-in for the Kotlin standard library's listOf (r) and arrayListOf (s) over an array. */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class me {
    private me() {
    }

    public static List r(Object[] items) {
        return Arrays.asList(items);
    }

    public static ArrayList s(Object[] items) {
        return new ArrayList(Arrays.asList(items));
    }
}
