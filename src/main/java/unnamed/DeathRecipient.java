/*
 * When a live-view client's process dies, binderDied is called on a binder thread; it posts a
 * DispatchRunnable of kind 5, carrying the binder and service, to the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.solvenia.app.AgentBrowserService;

/** Detaches a live-view client whose process died, on the main thread. */
public final class DeathRecipient implements IBinder.DeathRecipient {
    public final IBinder binder;
    public final AgentBrowserService service;

    public DeathRecipient(IBinder binder, AgentBrowserService service) {
        this.binder = binder;
        this.service = service;
    }

    @Override
    public void binderDied() {
        new Handler(Looper.getMainLooper()).post(new DispatchRunnable(binder, 5, service));
    }
}
