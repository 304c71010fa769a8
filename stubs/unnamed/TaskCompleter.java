// Stand-in for Play services' task completion source: the producer side of a TaskResult.
package unnamed;

import java.util.concurrent.Executor;

public final class TaskCompleter {
    public final TaskResult task = new TaskResult();

    public void complete(Object value) {
        task.complete(value);
    }

    // Runs the supplier on the executor; the returned task gets its value or exception.
    public static TaskResult call(Executor executor, ValueSupplier supplier) {
        TaskCompleter completer = new TaskCompleter();
        executor.execute(new DispatchRunnable(supplier, 19, completer));
        return completer.task;
    }
}
