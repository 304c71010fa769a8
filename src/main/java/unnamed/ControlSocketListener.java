/*
 * Listens on the agent's control WebSocket. Open, close and failure events only log a status line.
 * Each text frame is moved onto the presentation's main handler and parsed there. A "command"
 * frame is queued on the presentation's current command runner, with a ResponseSink for that
 * presentation. A "command.cancel" frame cancels by request id. Frames are dropped if they arrive
 * while no runner is set, are not JSON, or have any other type.
 */
package unnamed;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agent's control socket. Commands and cancels are handed to the presentation's command runner
 * on the main thread; the runner's replies go back through sendCommandResult.
 */
public final class ControlSocketListener extends WebSocketListener {
    public final AgentBrowserPresentation presentation;

    public ControlSocketListener(AgentBrowserPresentation presentation) {
        this.presentation = presentation;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        AgentBrowserPresentation.logStatus("Ready \u2014 controller running on this phone");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // OkHttp delivers frames on its own reader thread, so posting keeps parsing and every
        // runner call on the main thread, in arrival order.
        presentation.mainHandler.post(() -> handleMessage(text));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the peer's close with the normal closure code 1000, so the close handshake
        // completes and onClosed follows.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        AgentBrowserPresentation.logStatus("Controller disconnected.");
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
        AgentBrowserPresentation.logStatus("Controller connection failed: ".concat(BrowserUtils.errorMessage(failure)));
    }

    /** {"type":"command","requestId":…,"command":{…}} or {"type":"command.cancel","requestId":…}. */
    private void handleMessage(String text) {
        // Read once per frame on the main thread; a null runner drops the frame without a log
        // line.
        BrowserCommands runner = presentation.uiCommandRunner;
        if (runner == null) {
            return;
        }
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException error) {
            AgentBrowserPresentation.logStatus("Ignored an unreadable controller message.");
            return;
        }
        Object id = message.opt("requestId");
        // A missing or non-string requestId, such as a number, becomes null rather than its text
        // form.
        String requestId = id instanceof String ? (String) id : null;
        String type = message.optString("type");
        if ("command".equals(type)) {
            JSONObject command = message.optJSONObject("command");
            // A command frame without a command object still reaches the runner, with an empty
            // payload.
            runner.enqueueCommand(requestId, command == null ? new JSONObject() : command,
                    new ResponseSink(presentation));
        } else if ("command.cancel".equals(type)) {
            runner.cancelCommand(requestId);
        }
    }
}
