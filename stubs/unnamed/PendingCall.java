// Stand-in for a Play services task listener: the listener and the executor it is called on.
package unnamed;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class PendingCall {
    public final Executor executor;
    public final Consumer<CallResult> listener;

    public PendingCall(Executor executor, Consumer<CallResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }
}
