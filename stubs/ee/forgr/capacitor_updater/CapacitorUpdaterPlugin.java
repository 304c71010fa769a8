// Stand-in for the Capgo updater plugin: the latest-version document it fetched and the last install
// state Play reported.
package ee.forgr.capacitor_updater;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import unnamed.UpdateInstallState;

public final class CapacitorUpdaterPlugin {
    public volatile String latest;
    public volatile UpdateInstallState installState;

    // Runs the task after waiting delayMillis milliseconds.
    public static void u(Number delayMillis, Runnable task) {
        try {
            Thread.sleep(delayMillis.longValue());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        task.run();
    }

    // Reads the latest-version document at url; a failed read is logged and keeps the previous one.
    public static void Q(CapacitorUpdaterPlugin plugin, URL url) {
        try (InputStream in = url.openStream()) {
            plugin.latest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e("CapacitorUpdater", "Latest version check failed: " + url, e);
        }
    }

    // Records an install state reported by Play.
    public static void I(CapacitorUpdaterPlugin plugin, UpdateInstallState state) {
        plugin.installState = state;
    }
}
