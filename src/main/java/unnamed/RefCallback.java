package unnamed;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Kind 0 taps the clicked element's centre and waits for a load; kind 1 replies with the script's
 * answer as it is.
 */
public final class RefCallback extends EvaluateCallback {
    public final WebView view;
    public final int kind;

    public RefCallback(BrowserCommands commands, WebView view, int kind) {
        super(commands);
        this.view = view;
        this.kind = kind;
    }

    @Override
    protected void onValue(JSONObject value) {
        if (kind == 1) {
            commands.replyActive(value);
            return;
        }
        BrowserCommands.tapViewportPoint(view, value.optDouble("x"), value.optDouble("y"),
                value.optDouble("viewportWidth"), value.optDouble("viewportHeight"));
        commands.scheduleLoadCheck(view, null);
    }
}
