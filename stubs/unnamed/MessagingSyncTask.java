// Stand-in for Firebase Messaging's background sync: syncs when the device is online, otherwise waits
// for a connectivity broadcast and is queued again.
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.messaging.FirebaseMessaging;

public final class MessagingSyncTask implements Runnable {
    public final FirebaseMessaging messaging;

    public MessagingSyncTask(FirebaseMessaging messaging) {
        this.messaging = messaging;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) messaging.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    @Override
    public void run() {
        if (isConnected()) {
            messaging.lastSyncMillis = System.currentTimeMillis();
        } else {
            new MultiBroadcastReceiver(3, this).registerConnectivityReceiver();
        }
    }
}
