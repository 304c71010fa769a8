// Stand-in for Play services' messenger connection: binds to the Play services messaging service on
// first use, sends each request as a Message (arg1 = request id, replyTo = this connection) and
// completes the request from the reply with the same id. Once closed it takes no more requests.
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import java.util.ArrayDeque;

public final class IpcConnection implements ServiceConnection, Handler.Callback {
    private final MessengerIpcClient client;
    private final Messenger replies = new Messenger(new Handler(Looper.getMainLooper(), this));
    private final ArrayDeque<IpcRequest> queued = new ArrayDeque<>();
    private final SparseArray<IpcRequest> awaiting = new SparseArray<>();
    private Messenger service;
    private boolean bound;
    private boolean closed;

    public IpcConnection(MessengerIpcClient client) {
        this.client = client;
    }

    /**
     * Requests in this stub wait for a reply without any time limit, whereas Play services' own
     * connection fails a request that gets no reply in time.
     */
    public synchronized boolean enqueue(IpcRequest request) {
        if (closed) {
            return false;
        }
        queued.add(request);
        if (service != null) {
            sendQueued();
        } else if (!bound) {
            Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms");
            bound = client.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!bound) {
                close(new IllegalStateException("Unable to bind to service"));
            }
        }
        return true;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        if (!closed) {
            service = new Messenger(binder);
            sendQueued();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        close(new IllegalStateException("Service disconnected"));
    }

    private void sendQueued() {
        while (!queued.isEmpty()) {
            IpcRequest request = queued.poll();
            Message message = Message.obtain(null, request.what, request.id, 0);
            message.setData(request.data);
            message.replyTo = replies;
            awaiting.put(request.id, request);
            try {
                service.send(message);
            } catch (RemoteException e) {
                close(e);
                return;
            }
        }
    }

    @Override
    public synchronized boolean handleMessage(Message reply) {
        IpcRequest request = awaiting.get(reply.arg1);
        if (request == null) {
            return false;
        }
        awaiting.remove(reply.arg1);
        request.completionSource.complete(reply.getData());
        return true;
    }

    // Fails every request still waiting and lets go of the service.
    public synchronized void close(Exception cause) {
        if (closed) {
            return;
        }
        closed = true;
        for (IpcRequest request : queued) {
            request.completionSource.task.fail(cause);
        }
        for (int i = 0; i < awaiting.size(); i++) {
            awaiting.valueAt(i).completionSource.task.fail(cause);
        }
        queued.clear();
        awaiting.clear();
        if (bound) {
            bound = false;
            client.context.unbindService(this);
        }
    }
}
