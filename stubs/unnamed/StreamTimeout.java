// Stand-in for okio's async timeout, checked on exit: an operation between enter and exit that took
// longer than the timeout fails there. Zero means no timeout.
package unnamed;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

public final class StreamTimeout {
    private final long timeoutNanos;
    private long enteredAt;

    public StreamTimeout(long timeoutNanos) {
        this.timeoutNanos = timeoutNanos;
    }

    public void enter() {
        enteredAt = System.nanoTime();
    }

    public void exitAndThrowIfTimedOut() throws InterruptedIOException {
        if (timeoutNanos != 0 && System.nanoTime() - enteredAt > timeoutNanos) {
            throw new SocketTimeoutException("timeout");
        }
    }
}
