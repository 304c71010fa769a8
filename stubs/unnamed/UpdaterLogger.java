// Stand-in for the Capgo updater's logger: writes to android.util.Log under the updater's tag.
package unnamed;

import android.util.Log;

public final class UpdaterLogger {
    private static final String TAG = "CapacitorUpdater";

    public void log(String message) {
        Log.i(TAG, message);
    }

    // Logs an error.
    public void b(String message) {
        Log.e(TAG, message);
    }
}
