/* Stand-in for the Kotlin standard library's check that a text is a number Double.parseDouble takes. */
package unnamed;

import java.util.regex.Pattern;

public final class f70 {
    private static final Pattern NUMBER = Pattern.compile(
        "[+-]?(NaN|Infinity|((\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?))[fFdD]?");

    private f70() {
    }

    public static boolean z(String text) {
        return NUMBER.matcher(text).matches();
    }
}
