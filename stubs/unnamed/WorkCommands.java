// Stand-in for WorkManager's cancel-work helpers.
package unnamed;

import java.util.concurrent.Future;

public final class WorkCommands {
    private WorkCommands() {
    }

    // Forgets the work with this id and interrupts it; false if no such work was running.
    public static boolean cancelById(WorkRegistry registry, String id) {
        Future<?> work;
        synchronized (registry) {
            work = registry.running.remove(id);
        }
        return work != null && work.cancel(true);
    }
}
