package unnamed;

import java.io.Closeable;

public final class ValidationUtils {
    private ValidationUtils() {
    }

    /** Closes the resource; a failure while closing is added to the first failure, not thrown. */
    public static void closeWithCause(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

    /** Throws the exception that a failed result holds; any other result passes. */
    public static void checkResult(Object result) {
        if (result instanceof FailureResult failure) {
            throw ValidationUtils.<RuntimeException>sneakyThrow(failure.exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
