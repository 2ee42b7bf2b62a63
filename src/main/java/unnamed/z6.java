package unnamed;

/** String building helper: appends a number and a text and returns the whole text. */
public final class z6 {
    private z6() {
    }

    public static String m(StringBuilder builder, int number, String text) {
        return builder.append(number).append(text).toString();
    }
}
