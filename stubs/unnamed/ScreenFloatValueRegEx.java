/*
 * Stand-in for the Kotlin standard library's private ScreenFloatValueRegEx: value matches a text
 * that Double.parseDouble takes as a decimal number.
 */
package unnamed;

import kotlin.text.Regex;

public final class ScreenFloatValueRegEx {
    public static final Regex value =
        new Regex("[+-]?(NaN|Infinity|((\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?))[fFdD]?");

    private ScreenFloatValueRegEx() {
    }
}
