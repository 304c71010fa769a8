package unnamed;

/**
 * Failures of the browser's rules. Each method throws, so the code after a call never runs.
 */
public final class Failures {
    private Failures() {
    }

    public static void stateError(String message) {
        throw new IllegalStateException(message);
    }

    public static void argumentError(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void abort() {
        throw new IllegalStateException("The operation was aborted.");
    }
}
