/*
 * Version guard: below API level 26, ensureChannelApi reports a state error through Failures.
 */
package unnamed;

import android.os.Build;

public final class AndroidUtils {
    private AndroidUtils() {
    }

    /** Notification channels exist from Android 8. */
    public static void ensureChannelApi() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Failures.stateError("Notification channels need Android 8 or newer.");
        }
    }
}
