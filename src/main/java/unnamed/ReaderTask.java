/*
 * A lazily started job whose body is a suspending block. The constructor creates the block's
 * continuation with this job as both receiver and completion, and onStart resumes it with Unit
 * through its interceptor. If starting fails, the job is completed with that failure and the error
 * is rethrown.
 */
package unnamed;

import kotlin.Result;
import kotlin.Unit;

public final class ReaderTask extends LazyJob {
    public final JobContinuation continuation;

    @Override
    public final void onStart() {
        try {
            DispatchUtil.resumeCancellable(ContinuationUtil.intercept(continuation), Unit.INSTANCE);
            return;
        } catch (Throwable e) {
            resumeWith(new Result.Failure(e));
            throw e;
        }
    }

    public ReaderTask(JobContext context, JobBlock block) {
        super(context, false);
        // block must be a SuspendingBlock; the continuation it creates is the one resumed in
        // onStart.
        this.continuation = ((SuspendingBlock) block).create(this, this);
    }
}
