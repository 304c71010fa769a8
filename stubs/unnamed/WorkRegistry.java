// Stand-in for WorkManager's record of running work: the future of each piece of work by its id.
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

public final class WorkRegistry {
    public final Map<String, Future<?>> running = new HashMap<>();
}
