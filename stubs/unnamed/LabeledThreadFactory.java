// Stand-in for Play services' named thread factory: threads are named label-1, label-2, ...
package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class LabeledThreadFactory implements ThreadFactory {
    private final String label;
    private final AtomicInteger count = new AtomicInteger();

    public LabeledThreadFactory(String label) {
        this.label = label;
    }

    @Override
    public Thread newThread(Runnable task) {
        return new Thread(task, label + "-" + count.incrementAndGet());
    }
}
