// Stand-in for Kotlin's suspend-lambda base: each resume runs one step of the block and passes its
// outcome, or a Result.Failure if the step threw, to the callback.
package unnamed;

import kotlin.Result;

public abstract class SuspendBlock implements BlockCallback {
    public final BlockCallback callback;
    public final BlockContext context;

    public SuspendBlock(BlockCallback callback, BlockContext context) {
        this.callback = callback;
        this.context = context;
    }

    public abstract Object invokeBlock(Object result);

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeBlock(result);
        } catch (Throwable e) {
            outcome = new Result.Failure(e);
        }
        callback.resumeWith(outcome);
    }
}
