// Stand-in for a task's result future, completed with a value or failed with a throwable.
package unnamed;

public class ResultFuture extends BaseFuture {
    public void complete(Object value) {
        set(value);
    }

    public void fail(Throwable failure) {
        setException(failure);
    }
}
