/*
 * A focusable View that stands in as the text editor for the on-screen keyboard. When the keyboard
 * asks for a connection, it copies the remote field's EditorInfo and returns a new
 * ProxyInputConnection over the stored binder. editorInfo and inputConnection must both be set
 * before the keyboard connects, or no connection is made. Each new connection deactivates the
 * previous one. Hardware key presses are posted to the current connection on the input thread.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The keyboard's focus target for the live browser: it takes the remote field's editor info and
 * types through a ProxyInputConnection over the service's binder, on its own input thread.
 */
public final class InputProxyView extends View {
    public ProxyInputConnection connection;
    public EditorInfo editorInfo;
    public IBinder inputConnection;
    public final HandlerThread inputThread;
    public final Handler inputHandler;

    public InputProxyView(Context context) {
        super(context);
        // Both focus flags are needed for the view to take focus from a touch, which comes before
        // the keyboard connects.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Started here so its looper exists for the Handler below, which every connection this
        // view makes returns from getHandler.
        inputThread = new HandlerThread("AgentBrowserInput");
        inputThread.start();
        inputHandler = new Handler(inputThread.getLooper());
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // True makes the system treat this view as a text editor, so the keyboard can be shown for
        // it.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Both fields are read once into locals, so a change made elsewhere during this call
        // cannot mix old and new values.
        EditorInfo remoteInfo = editorInfo;
        IBinder remote = inputConnection;
        if (remoteInfo == null || remote == null) {
            return null;
        }
        outAttrs.inputType = remoteInfo.inputType;
        outAttrs.imeOptions = remoteInfo.imeOptions;
        outAttrs.actionId = remoteInfo.actionId;
        outAttrs.actionLabel = remoteInfo.actionLabel;
        outAttrs.hintText = remoteInfo.hintText;
        outAttrs.initialSelStart = remoteInfo.initialSelStart;
        outAttrs.initialSelEnd = remoteInfo.initialSelEnd;
        outAttrs.initialCapsMode = remoteInfo.initialCapsMode;
        // The old connection is marked inactive so a keyboard still holding it stops sending, and
        // forwardKey only ever uses the newest one.
        ProxyInputConnection previous = connection;
        if (previous != null) {
            previous.active = false;
        }
        connection = new ProxyInputConnection(this, remote);
        return connection;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When no active connection exists, the key falls back to normal View handling.
        return forwardKey(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return forwardKey(event) || super.onKeyUp(keyCode, event);
    }

    /** Hardware keys go to the remote field on the input thread. */
    private boolean forwardKey(KeyEvent event) {
        ProxyInputConnection current = connection;
        if (current == null || !current.active) {
            return false;
        }
        // Posted so the binder call happens on the input thread; returning true consumes the key
        // even though delivery comes later.
        inputHandler.post(new DispatchRunnable(current, 1, event));
        return true;
    }
}
