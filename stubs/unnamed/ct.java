/* Stand-in for the Kotlin standard library's integer progression: g the first index, h the last. */
package unnamed;

public class ct {
    public final int g;
    public final int h;

    public ct(int g, int h) {
        this.g = g;
        this.h = h;
    }
}
