package unnamed;

import org.json.JSONObject;

/** Replies with the page state: url, title, elements, viewport, scroll and tabs. */
public class StateCallback extends EvaluateCallback {
    public final String completedUrl;

    public StateCallback(String completedUrl, BrowserCommands commands) {
        super(commands);
        this.completedUrl = completedUrl;
    }

    @Override
    protected void onValue(JSONObject value) {
        BrowserUtils.putValue(value, "ok", true);
        commands.replyActive(value);
    }
}
