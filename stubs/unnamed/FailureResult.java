// Stand-in for Kotlin's Result.Failure: what a continuation is resumed with when its step threw.
package unnamed;

public final class FailureResult {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }
}
