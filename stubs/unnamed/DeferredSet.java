// Stand-in for Firebase's lazy set: providers queue up until the set is resolved, then their values
// make up the set.
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class DeferredSet {
    public final Set<ValueProvider> pending = new HashSet<>();
    public Set<Object> values;

    public synchronized void resolve() {
        if (values != null) {
            return;
        }
        values = new HashSet<>();
        for (ValueProvider provider : pending) {
            values.add(provider.get());
        }
        pending.clear();
    }
}
