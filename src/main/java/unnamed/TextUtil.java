package unnamed;

public final class TextUtil {
    private TextUtil() {
    }

    /** For example 3 and "tab-" give "tab-3". */
    public static String prefixed(int number, String prefix) {
        return prefix + number;
    }
}
