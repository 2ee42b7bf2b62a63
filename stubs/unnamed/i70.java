/* Stand-in for the Kotlin standard library's delimiter matcher of split: the delimiters to find. */
package unnamed;

import java.util.List;

public final class i70 {
    final List delimiters;

    public i70(List delimiters) {
        this.delimiters = delimiters;
    }
}
