// Stand-in for a finished Play services call: its value, or the exception it failed with.
package unnamed;

public final class CallResult {
    public final Object value;
    public final Exception failure;

    public CallResult(Object value, Exception failure) {
        this.value = value;
        this.failure = failure;
    }
}
