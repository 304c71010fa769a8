// Stand-in for a future task: runs a Callable on an executor; its value or exception lands in future.
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class FutureHolder {
    public final BaseFuture future = new CompletableResult();

    public FutureHolder(Executor executor, Callable<?> callable) {
        executor.execute(new DispatchRunnable(callable, 17, this));
    }
}
