// Stand-in for the coroutine context a job is launched in.
package unnamed;

import java.util.concurrent.Executor;

public final class JobContext extends BlockContext {
    public JobContext(Executor dispatcher) {
        super(dispatcher);
    }
}
