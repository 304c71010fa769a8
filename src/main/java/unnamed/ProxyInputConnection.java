/*
 * The keyboard-side half of the input link. Each editing call the keyboard makes is written into a
 * Parcel and sent as a one-way transaction with the matching InputConnectionBinder code, so the
 * keyboard never waits for the remote field. The write order in each writer must match the order
 * InputConnectionBinder reads. Once a call fails with RemoteException, or the view replaces this
 * connection, active is false and every later call returns false without sending. Calls not
 * overridden here keep BaseInputConnection's local behaviour.
 */
package unnamed;

import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import java.util.function.Consumer;

/**
 * The keyboard's connection to the remote field: text, deletions, composing text, key events and
 * editor actions go over the service's InputConnectionBinder while it is active.
 */
public final class ProxyInputConnection extends BaseInputConnection {
    public final InputProxyView view;
    public final IBinder remote;
    public volatile boolean active = true;

    public ProxyInputConnection(InputProxyView view, IBinder remote) {
        super(view, false);
        this.view = view;
        this.remote = remote;
    }

    /** The keyboard calls in on the view's input thread, so binder calls never block the UI. */
    @Override
    public Handler getHandler() {
        return view.inputHandler;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        return send(InputConnectionBinder.COMMIT_TEXT, data -> {
            // String.valueOf turns a null text into the four characters null rather than failing.
            data.writeString(String.valueOf(text));
            data.writeInt(newCursorPosition);
        });
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return send(InputConnectionBinder.DELETE_SURROUNDING_TEXT, data -> {
            data.writeInt(beforeLength);
            data.writeInt(afterLength);
        });
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        return send(InputConnectionBinder.SET_COMPOSING_TEXT, data -> {
            data.writeString(String.valueOf(text));
            data.writeInt(newCursorPosition);
        });
    }

    @Override
    public boolean finishComposingText() {
        // Sends an empty parcel; the receiver reads no arguments for this code.
        return send(InputConnectionBinder.FINISH_COMPOSING_TEXT, data -> { });
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Flags 0 write the event as plain data, for KeyEvent.CREATOR to rebuild on the other
        // side.
        return send(InputConnectionBinder.SEND_KEY_EVENT, data -> event.writeToParcel(data, 0));
    }

    @Override
    public boolean performEditorAction(int editorAction) {
        return send(InputConnectionBinder.PERFORM_EDITOR_ACTION, data -> data.writeInt(editorAction));
    }

    private boolean send(int code, Consumer<Parcel> writer) {
        if (!active) {
            return false;
        }
        Parcel data = Parcel.obtain();
        try {
            writer.accept(data);
            // FLAG_ONEWAY returns as soon as the call is queued, so true means sent, not applied,
            // and no reply parcel is needed.
            return remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException error) {
            // A dead or failing remote switches this connection off for good, so later calls skip
            // the binder.
            active = false;
            return false;
        } finally {
            // Runs after success and failure alike, so the obtained parcel always goes back to the
            // pool.
            data.recycle();
        }
    }
}
