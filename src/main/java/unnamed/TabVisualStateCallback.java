package unnamed;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * After a tap has been drawn, asks the active tab for its input connection and hands the keyboard
 * state to the attached client. An older request id, another tab or a detached client is ignored.
 */
public final class TabVisualStateCallback extends WebView.VisualStateCallback {
    public final int requestId;
    public final AgentBrowserPresentation presentation;
    public final WebView view;

    public TabVisualStateCallback(int requestId, AgentBrowserPresentation presentation, WebView view) {
        this.requestId = requestId;
        this.presentation = presentation;
        this.view = view;
    }

    @Override
    public void onComplete(long id) {
        ControlListener listener = presentation.controlListener;
        if (presentation.callbackCounter != requestId || presentation.activeView != view || listener == null
                || presentation.surfaceInvalid) {
            return;
        }
        EditorInfo editorInfo = new EditorInfo();
        // A WebView gives a connection only while a field that takes text has focus.
        InputConnection connection = view.onCreateInputConnection(editorInfo);
        InputConnectionBinder previous = presentation.activeInput;
        if (previous != null) {
            previous.active = false;
        }
        InputConnectionBinder binder = connection == null ? null : new InputConnectionBinder(connection, presentation.mainHandler);
        presentation.activeInput = binder;
        listener.sendKeyboardState(binder == null ? null : editorInfo, binder);
    }
}
