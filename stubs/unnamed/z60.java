/*
 * Stand-in for Kotlin standard library text helpers: isBlank (F), trim (J), take (I) and
 * indexOf (D).
 */
package unnamed;

public final class z60 {
    private z60() {
    }

    public static boolean F(CharSequence text) {
        return text.toString().trim().isEmpty();
    }

    public static CharSequence J(CharSequence text) {
        return text.toString().trim();
    }

    public static String I(String text, int n) {
        if (n < 0) throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        return text.substring(0, Math.min(n, text.length()));
    }

    public static int D(CharSequence text, String other, int from, boolean ignoreCase) {
        String value = text.toString();
        if (!ignoreCase) return value.indexOf(other, from);
        for (int i = Math.max(0, from); i + other.length() <= value.length(); i++) {
            if (value.regionMatches(true, i, other, 0, other.length())) return i;
        }
        return -1;
    }
}
