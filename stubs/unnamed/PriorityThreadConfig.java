// Stand-in for a thread factory that runs each task at a set process priority and strict-mode
// thread policy.
package unnamed;

import android.os.StrictMode;

import java.util.concurrent.ThreadFactory;

public final class PriorityThreadConfig implements ThreadFactory {
    public final int threadPriority;
    public final StrictMode.ThreadPolicy threadPolicy;

    public PriorityThreadConfig(int threadPriority, StrictMode.ThreadPolicy threadPolicy) {
        this.threadPriority = threadPriority;
        this.threadPolicy = threadPolicy;
    }

    @Override
    public Thread newThread(Runnable task) {
        return new Thread(new DispatchRunnable(this, 15, task));
    }
}
