/*
 * Tells whether text is empty or whitespace only; null text throws.
 */
package unnamed;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String text) {
        return text.trim().isEmpty();
    }
}
