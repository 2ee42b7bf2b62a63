/* Stand-in for the Kotlin standard library's listOf(item). */
package unnamed;

import java.util.Collections;
import java.util.List;


public final class ee0 {
    private ee0() {
    }

    public static List l(Object item) {
        return Collections.singletonList(item);
    }

}
