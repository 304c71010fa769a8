/*
 * Binding callbacks that mirror the service's availability into the plug-in's serviceMessenger
 * field.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.solvenia.app.AgentBrowserPlugin;

/** Gives the plug-in the service's messenger and attaches the live view once both are ready. */
public final class BrowserServiceConnection implements ServiceConnection {
    public final AgentBrowserPlugin plugin;

    public BrowserServiceConnection(AgentBrowserPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Stored first, so tryAttachLiveView sees the new messenger.
        plugin.serviceMessenger = new Messenger(service);
        plugin.tryAttachLiveView();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        plugin.serviceMessenger = null;
        // The messenger is cleared even with no live request; only a pending request gets a
        // failure.
        if (plugin.liveRequest != null) {
            plugin.failLiveView("Android Agent Browser disconnected.");
        }
    }
}
