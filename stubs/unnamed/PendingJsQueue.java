// Stand-in for Cordova's native-to-JS message queue: scripts wait here until the bridge takes them.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class PendingJsQueue {
    private final List<String> scripts = new ArrayList<>();

    public synchronized void add(String script) {
        scripts.add(script);
    }

    // Takes every queued script as one, or null when none is queued.
    public synchronized String takeScript() {
        if (scripts.isEmpty()) {
            return null;
        }
        String script = String.join("\n", scripts);
        scripts.clear();
        return script;
    }
}
