// Stand-in for an event relay: hands each event to its receiver on the relay's handler thread.
package unnamed;

import android.os.Handler;

public final class EventRelay {
    public final Object receiver;
    private final Handler handler;

    public EventRelay(EventReceiver receiver, Handler handler) {
        this.receiver = receiver;
        this.handler = handler;
    }

    public void relay(RelayEvent event) {
        handler.post(new DispatchRunnable(this, 28, event));
    }
}
