/* Stand-in for the Kotlin standard library's sequence of ranges between delimiter matches. */
package unnamed;

public final class lh {
    final CharSequence input;
    final i70 matcher;

    public lh(CharSequence input, i70 matcher) {
        this.input = input;
        this.matcher = matcher;
    }
}
