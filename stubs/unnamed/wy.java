/* Stand-in for the Kotlin standard library's Pair: g is the first value, h the second. */
package unnamed;

public final class wy {
    public final Object g;
    public final Object h;

    public wy(Object g, Object h) {
        this.g = g;
        this.h = h;
    }
}
