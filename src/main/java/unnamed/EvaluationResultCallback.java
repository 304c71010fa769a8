/*
 * Turns the raw string from WebView.evaluateJavascript into exactly one onResult call on the
 * wrapped EvaluateCallback, unless the runner has moved past the command that sent the script. The
 * answer is decoded in two steps: first as a JSON value that must be a string, then that string's
 * contents as a JSON object.
 */
package unnamed;

import android.webkit.ValueCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Decodes evaluateJavascript's answer, a JSON string literal holding the script's JSON text, for
 * the command that sent the script. A script's {error} becomes an error result.
 */
public final class EvaluationResultCallback implements ValueCallback<String> {
    public final BrowserCommands commands;
    public final String commandId;
    public final EvaluateCallback result;

    public EvaluationResultCallback(BrowserCommands commands, String commandId, EvaluateCallback result) {
        this.commands = commands;
        this.commandId = commandId;
        this.result = result;
    }

    @Override
    public void onReceiveValue(String raw) {
        // A late answer for a finished or cancelled command is dropped here, so it cannot complete
        // a newer command.
        if (!commands.isCurrentCommand(commandId)) {
            return;
        }
        JSONObject value;
        try {
            // For example the raw text "{\"a\":1}", quotes included, decodes to the string
            // {"a":1}; a bare object, number or null yields no string.
            Object text = raw == null ? null : new JSONTokener(raw).nextValue();
            if (!(text instanceof String)) {
                result.onResult("Android browser script returned no result.", null);
                return;
            }
            value = new JSONObject((String) text);
        } catch (JSONException error) {
            result.onResult("Android browser script returned invalid JSON.", null);
            return;
        }
        // A key named error wins even when other keys are present, and its value becomes the
        // message.
        if (value.has("error")) {
            result.onResult(value.optString("error"), null);
            return;
        }
        result.onResult(null, value);
    }
}
