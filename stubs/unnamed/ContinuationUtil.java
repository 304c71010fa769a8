// Stand-in for Kotlin's intercepted(): wraps a continuation so it resumes on its context's dispatcher.
package unnamed;

public final class ContinuationUtil {
    private ContinuationUtil() {
    }

    public static BlockCallback intercept(JobContinuation continuation) {
        if (continuation.context.dispatcher == null) {
            return continuation;
        }
        return result -> continuation.context.dispatcher.execute(() -> continuation.resumeWith(result));
    }
}
