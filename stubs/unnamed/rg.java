/* Stand-in for the Kotlin standard library's coerceAtMost. */
package unnamed;

public final class rg {
    private rg() {
    }

    public static double c(double value, double max) {
        return value > max ? max : value;
    }

    public static int d(int value, int max) {
        return value > max ? max : value;
    }
}
