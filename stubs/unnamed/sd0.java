// Stands in for the Capacitor host (written from the plug-in's calls; no Capacitor source used).
// Base class of a plug-in; the HostBridge attaches itself before calling load().
package unnamed;

import android.app.Activity;
import android.content.Context;

public class sd0 {
    private HostBridge bridge;
    private String pluginName;

    void attach(HostBridge bridge, String pluginName) { this.bridge = bridge; this.pluginName = pluginName; }

    public void load() {}
    public void handleOnStart() {}
    public void handleOnStop() {}
    public void handleOnDestroy() {}

    public HostBridge getBridge() { return bridge; }
    public Activity getActivity() { return bridge == null ? null : bridge.getActivity(); }
    public Context getContext() { return getActivity(); }

    /** Sends an event to the page and to the bridge's Java listeners. */
    public void notifyListeners(String eventName, w30 data) {
        if (bridge != null) bridge.deliverEvent(pluginName, eventName, data == null ? new w30() : data);
    }
}
