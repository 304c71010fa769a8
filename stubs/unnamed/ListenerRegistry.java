// Stand-in for WorkManager's processor listeners: the execution listeners and the lock guarding them.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListenerRegistry {
    public final Object lock = new Object();
    public final List<ExecutionListener> listeners = new ArrayList<>();
}
