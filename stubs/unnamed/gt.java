/* Stand-in for the Kotlin standard library's roundToInt. */
package unnamed;

public final class gt {
    private gt() {
    }

    public static int o(double value) {
        if (Double.isNaN(value)) throw new IllegalArgumentException("Cannot round NaN value.");
        return (int) Math.round(value);
    }
}
