// Stand-in for kotlinx's resumeCancellableWith. Jobs here are never cancelled before they start, so
// it resumes the continuation directly.
package unnamed;

public final class DispatchUtil {
    private DispatchUtil() {
    }

    public static void resumeCancellable(BlockCallback continuation, Object value) {
        continuation.resumeWith(value);
    }
}
