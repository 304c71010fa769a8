package unnamed;

/**
 * Text helpers for the presentation and its tasks. Instances are only used as shared lock objects.
 */
public final class StringUtil {
    public static final SuccessState SUCCESS = new SuccessState();
    public final int kind;

    public StringUtil(int kind) {
        this.kind = kind;
    }

    /** Trims the text; null and blank text give null. */
    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** Cuts the text to at most max characters; null stays null. */
    public static String truncate(int max, String text) {
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}
