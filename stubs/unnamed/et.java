/* Stand-in for the Kotlin standard library's IntRange: a closed range of indices. */
package unnamed;

public final class et extends ct {
    public et(int first, int last) {
        super(first, last);
    }
}
