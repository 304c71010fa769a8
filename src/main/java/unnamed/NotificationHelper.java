/*
 * Builds the foreground notification's channel and builders around one fixed channel id.
 * createChannel makes the channel at low importance, configureChannel turns off its launcher
 * badge, and builder targets the same id. The channel must be registered with NotificationManager
 * before a notification built here is posted.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The quiet channel that the foreground service's notification goes to. */
public final class NotificationHelper {
    public static final String CHANNEL_ID = "agent_browser";

    private NotificationHelper() {
    }

    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
