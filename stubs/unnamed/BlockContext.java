// Stand-in for a Kotlin coroutine context: the dispatcher its continuations resume on, or null to
// resume on the caller's thread.
package unnamed;

import java.util.concurrent.Executor;

public class BlockContext {
    public final Executor dispatcher;

    public BlockContext(Executor dispatcher) {
        this.dispatcher = dispatcher;
    }
}
