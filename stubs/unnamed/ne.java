/* Stand-in for the Kotlin standard library's collectionSizeOrDefault(10). */
package unnamed;

import java.util.Collection;

public final class ne {
    private ne() {
    }

    public static int u(Iterable values) {
        return values instanceof Collection ? ((Collection) values).size() : 10;
    }
}
