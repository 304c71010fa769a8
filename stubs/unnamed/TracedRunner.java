// Stand-in for WorkManager's operation launcher: runs a named action on an executor inside a trace
// section and reports its outcome to a state sink and a future.
package unnamed;

import java.util.concurrent.Executor;

public final class TracedRunner {
    private final Executor executor;

    public TracedRunner(Executor executor) {
        this.executor = executor;
    }

    public ResultFuture launch(String name, OperationStateSink sink, TracedAction action) {
        ResultFuture future = new ResultFuture();
        executor.execute(new TaskRunnable(this, name, action, sink, future, 3));
        return future;
    }
}
