// Stand-in for kotlinx's lazily started coroutine: start() runs onStart once; the coroutine's result
// (or failure) lands in completion.
package unnamed;

import kotlin.Result;

public abstract class LazyJob implements BlockCallback {
    public final JobContext context;
    public final BaseFuture completion = new BaseFuture();
    private boolean started;

    public LazyJob(JobContext context, boolean active) {
        this.context = context;
        this.started = active;
    }

    public final boolean start() {
        synchronized (this) {
            if (started) {
                return false;
            }
            started = true;
        }
        onStart();
        return true;
    }

    public void onStart() {
    }

    @Override
    public void resumeWith(Object result) {
        if (result instanceof Result.Failure) {
            completion.setException(((Result.Failure) result).exception);
        } else {
            completion.set(result);
        }
    }
}
