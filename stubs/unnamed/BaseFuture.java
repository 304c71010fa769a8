// Stand-in for a settable future: holds the first value or exception it is given; get waits for it.
package unnamed;

import java.util.concurrent.ExecutionException;

public class BaseFuture {
    private boolean done;
    private Object value;
    private Throwable failure;

    public synchronized boolean set(Object value) {
        return finish(value, null);
    }

    public synchronized boolean setException(Throwable failure) {
        return finish(null, failure);
    }

    private boolean finish(Object value, Throwable failure) {
        if (done) {
            return false;
        }
        this.done = true;
        this.value = value;
        this.failure = failure;
        notifyAll();
        return true;
    }

    public synchronized Object get() throws InterruptedException, ExecutionException {
        while (!done) {
            wait();
        }
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return value;
    }
}
