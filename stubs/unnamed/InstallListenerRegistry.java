// Stand-in for Play Core's listener registry: the install listeners and the logger for their
// broadcasts.
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class InstallListenerRegistry {
    public final PlayLogger logger;
    public final Set<InstallListener> listeners = new HashSet<>();

    public InstallListenerRegistry(PlayLogger logger) {
        this.logger = logger;
    }
}
