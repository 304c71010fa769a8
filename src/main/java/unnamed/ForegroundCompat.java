package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {
    /** The service's notification id. */
    private static final int NOTIFICATION_ID = 7402;

    private ForegroundCompat() {
    }

    /** From Android 14 the type must match the manifest's foregroundServiceType. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /** Takes the service out of the foreground and removes its notification. */
    public static void stopForeground(Service service) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }
}
