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
}
