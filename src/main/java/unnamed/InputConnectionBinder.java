/*
 * Receives the one-way input calls a live-view client's keyboard makes and replays them on the
 * held InputConnection. onTransact runs on a binder thread. It reads the arguments out of the
 * parcel at once, in the order ProxyInputConnection wrote them, wraps the call in a Runnable and
 * posts it to the handler. Each posted call checks active only when it runs, so clearing active
 * also drops calls that are already queued.
 */
package unnamed;

import android.os.Binder;
import android.os.Handler;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

/**
 * The binder a live-view client types through: each call is applied to the active tab's input
 * connection on the main thread while the binder is active. ProxyInputConnection writes the calls.
 */
public final class InputConnectionBinder extends Binder {
    /**
     * These six codes must equal the ones ProxyInputConnection sends; starting at
     * FIRST_CALL_TRANSACTION keeps them in the range Binder leaves to applications.
     */
    public static final int COMMIT_TEXT = FIRST_CALL_TRANSACTION;
    public static final int DELETE_SURROUNDING_TEXT = FIRST_CALL_TRANSACTION + 1;
    public static final int SET_COMPOSING_TEXT = FIRST_CALL_TRANSACTION + 2;
    public static final int FINISH_COMPOSING_TEXT = FIRST_CALL_TRANSACTION + 3;
    public static final int SEND_KEY_EVENT = FIRST_CALL_TRANSACTION + 4;
    public static final int PERFORM_EDITOR_ACTION = FIRST_CALL_TRANSACTION + 5;

    public final InputConnection connection;
    public final Handler handler;
    /**
     * Read by posted calls on the handler's thread; volatile so that a change made on another
     * thread is seen there.
     */
    public volatile boolean active = true;

    public InputConnectionBinder(InputConnection connection, Handler handler) {
        this.connection = connection;
        this.handler = handler;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // Arguments are read now, on the binder thread, because the parcel is recycled once
        // onTransact returns; the lambdas capture only the values read.
        Runnable call;
        switch (code) {
            case COMMIT_TEXT: {
                String text = data.readString();
                int position = data.readInt();
                call = () -> connection.commitText(text, position);
                break;
            }
            case DELETE_SURROUNDING_TEXT: {
                int before = data.readInt();
                int after = data.readInt();
                call = () -> connection.deleteSurroundingText(before, after);
                break;
            }
            case SET_COMPOSING_TEXT: {
                String text = data.readString();
                int position = data.readInt();
                call = () -> connection.setComposingText(text, position);
                break;
            }
            case FINISH_COMPOSING_TEXT:
                call = connection::finishComposingText;
                break;
            case SEND_KEY_EVENT: {
                // Rebuilt from the layout that KeyEvent.writeToParcel produced on the sending
                // side.
                KeyEvent event = KeyEvent.CREATOR.createFromParcel(data);
                call = () -> connection.sendKeyEvent(event);
                break;
            }
            case PERFORM_EDITOR_ACTION: {
                int action = data.readInt();
                call = () -> connection.performEditorAction(action);
                break;
            }
            default:
                // Returning false reports the code as not handled, and nothing is posted.
                return false;
        }
        handler.post(() -> {
            if (active) {
                call.run();
            }
        });
        // The sender uses the one-way flag and does not wait, so true acknowledges only the code,
        // not the applied edit.
        return true;
    }
}
