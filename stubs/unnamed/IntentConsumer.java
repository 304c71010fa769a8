// Stand-in for a receiver callback that takes the broadcast intent itself.
package unnamed;

import android.content.Intent;

public interface IntentConsumer {
    void accept(Intent intent);
}
