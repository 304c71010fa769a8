package unnamed;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;

import com.solvenia.app.AgentBrowserService;

/** The live-view client that holds control of the browser, with the session it attached under. */
public final class ControlListener {
    public final String sessionKey;
    public final AgentBrowserService service;

    public ControlListener(String sessionKey, AgentBrowserService service) {
        this.sessionKey = sessionKey;
        this.service = service;
    }

    /**
     * Sends the keyboard state (106) while this client is the attached one: the focused field's
     * editor info and a binder to its input connection, or neither when no field takes text.
     */
    public void sendKeyboardState(EditorInfo editorInfo, InputConnectionBinder inputConnection) {
        if (!sessionKey.equals(service.sessionId)) {
            return;
        }
        Bundle data = BrowserUtils.newSessionBundle(sessionKey);
        if (editorInfo != null && inputConnection != null) {
            data.putParcelable("editorInfo", editorInfo);
            data.putBinder("inputConnection", inputConnection);
        }
        AgentBrowserService.sendMessage(service.clientMessenger, 106, data);
    }
}
