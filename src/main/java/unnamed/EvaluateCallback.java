package unnamed;

import org.json.JSONObject;

/**
 * Receives a command script's JSON answer. An error, or a failure while acting on the answer,
 * completes the active command with {ok: false, error}.
 */
public abstract class EvaluateCallback {
    public final BrowserCommands commands;

    protected EvaluateCallback(BrowserCommands commands) {
        this.commands = commands;
    }

    public final void onResult(String error, JSONObject value) {
        try {
            if (value == null) {
                commands.replyActive(BrowserUtils.errorResult(error));
                return;
            }
            onValue(value);
        } catch (RuntimeException failure) {
            commands.replyActive(BrowserUtils.errorResult(BrowserUtils.errorMessage(failure)));
        }
    }

    protected abstract void onValue(JSONObject value);
}
