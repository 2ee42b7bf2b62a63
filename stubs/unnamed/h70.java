/* Stand-in for the Kotlin standard library's String.replace for a character (B) and a text (C). */
package unnamed;

public final class h70 {
    private h70() {
    }

    public static String B(String text, char oldChar, char newChar) {
        return text.replace(oldChar, newChar);
    }

    public static String C(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }
}
