// Stand-in for a component that handles an intent delivered later, off the caller's stack.
package unnamed;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}
