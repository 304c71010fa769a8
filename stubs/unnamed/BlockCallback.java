// Stand-in for Kotlin's Continuation: resumed once with a value or a Result.Failure.
package unnamed;

public interface BlockCallback {
    void resumeWith(Object result);
}
