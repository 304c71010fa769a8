package unnamed;

import android.app.Service;

public final class FutureUtils {
    private FutureUtils() {
    }

    /** Takes the service out of the foreground and removes its notification. */
    public static void releaseService(Service service) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }
}
