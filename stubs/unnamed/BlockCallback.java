// Stand-in for Kotlin's Continuation: resumed once with a value or a FailureResult.
package unnamed;

public interface BlockCallback {
    void resumeWith(Object result);
}
