/*
 * One BroadcastReceiver class serves six roles chosen by kind, and each role casts target to its
 * own type. Kind 0 calls an owner, 1 hands the intent to a consumer, 2 relays phone states to a
 * Cordova plugin, 3 waits for connectivity to start a Firebase Messaging sync, 4 reads a
 * WebSettings user agent, and any other kind feeds in-app update states to registered listeners.
 * The no-argument constructor gives kind 3 with no target.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

import com.google.firebase.messaging.FirebaseMessaging;

import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.cordova.CoreAndroid;

public final class MultiBroadcastReceiver extends BroadcastReceiver {
    /**
     * Fixed at construction; it selects the branch that onReceive takes.
     */
    public final int kind;
    /**
     * Object for the chosen role; kind 3 clears it to null after firing once.
     */
    public Object target;

    public void registerConnectivityReceiver() {
        // Logs only when the FirebaseMessaging tag is loggable at DEBUG.
        if (Log.isLoggable("FirebaseMessaging", Log.DEBUG) || Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
            Log.d("FirebaseMessaging", "Connectivity change received registered");
        }

        // Listens for the connectivity-change broadcast on the messaging context. It reads target,
        // so a target must be set first, and kind 3 in onReceive later unregisters it.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        ((MessagingSyncTask) this.target).messaging.context.registerReceiver(this, filter);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                ((BroadcastOwner) this.target).onBroadcast();
                return;
            case 1:
                ((IntentConsumer) this.target).accept(intent);
                return;
            case 2: {
                WebPlugin plugin = (CoreAndroid) this.target;
                // Only PHONE_STATE intents that carry a state extra are relayed.
                if (intent != null && intent.getAction().equals("android.intent.action.PHONE_STATE")
                        && intent.hasExtra("state")) {
                    String state = intent.getStringExtra("state");
                    // Maps the three TelephonyManager call states to "ringing", "offhook" and
                    // "idle" on the telephone channel; any other value sends nothing.
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        plugin.webView.getPluginManager().postMessage("telephone", "ringing");
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        plugin.webView.getPluginManager().postMessage("telephone", "offhook");
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        plugin.webView.getPluginManager().postMessage("telephone", "idle");
                    }
                }
                return;
            }
            case 3: {
                MessagingSyncTask task = (MessagingSyncTask) this.target;
                // Until the task reports a connection, each broadcast does nothing and the
                // receiver stays registered.
                if (task != null && task.isConnected()) {
                    if (Log.isLoggable("FirebaseMessaging", Log.DEBUG) || Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                        Log.d("FirebaseMessaging", "Connectivity changed. Starting background sync.");
                    }

                    task.messaging.getClass();
                    // Schedules the sync with no delay, then unregisters and drops the task, so
                    // this fires only once.
                    FirebaseMessaging.enqueueTaskWithDelaySeconds(task, 0L);
                    task.messaging.context.unregisterReceiver(this);
                    this.target = null;
                }
                return;
            }
            case 4:
                ((WebSettings) this.target).getUserAgentString();
                return;
            default: {
                InstallListenerRegistry registry = (InstallListenerRegistry) this.target;
                // A broadcast that names another package is only logged.
                boolean ownPackage = context.getPackageName().equals(intent.getStringExtra("package.name"));
                PlayLogger logger = registry.logger;
                if (!ownPackage) {
                    logger.log(new Object[]{intent.getStringExtra("package.name")},
                            "ListenerRegistryBroadcastReceiver received broadcast for third party app: %s");
                } else {
                    logger.log(new Object[0], "List of extras in received intent:");
                    for (String key : intent.getExtras().keySet()) {
                        registry.logger.log(new Object[]{key, intent.getExtras().get(key)}, "Key: %s; value: %s");
                    }

                    logger.log(new Object[0], "List of extras in received intent needed by fromUpdateIntent:");
                    logger.log(new Object[]{"install.status", intent.getIntExtra("install.status", 0)}, "Key: %s; value: %s");
                    logger.log(new Object[]{"error.code", intent.getIntExtra("error.code", 0)}, "Key: %s; value: %s");
                    // Missing extras default to 0, or null for the package name, and feed the
                    // UpdateInstallState.
                    int installStatus = intent.getIntExtra("install.status", 0);
                    long bytesDownloaded = intent.getLongExtra("bytes.downloaded", 0L);
                    long totalBytes = intent.getLongExtra("total.bytes.to.download", 0L);
                    int errorCode = intent.getIntExtra("error.code", 0);
                    String packageName = intent.getStringExtra("package.name");
                    UpdateInstallState state = new UpdateInstallState(installStatus, bytesDownloaded, totalBytes, errorCode, packageName);
                    registry.logger.log(new Object[]{state}, "ListenerRegistryBroadcastReceiver.onReceive: %s");
                    synchronized (registry) {
                        // Iterates a copy of the listener set under the registry lock, so the loop
                        // does not walk the live set.
                        Iterator<InstallListener> iterator = new HashSet<>(registry.listeners).iterator();

                        while (iterator.hasNext()) {
                            InstallListener listener = iterator.next();
                            // Each listener is cast to UpdaterInstallListener and passes the state
                            // to its plugin.
                            CapacitorUpdaterPlugin.I(((UpdaterInstallListener) listener).plugin, state);
                        }
                    }
                }
                return;
            }
        }
    }

    public MultiBroadcastReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 3 with a null target; the target has to be assigned before this receiver is registered
     * or receives anything.
     */
    public MultiBroadcastReceiver() {
        this.kind = 3;
    }
}
