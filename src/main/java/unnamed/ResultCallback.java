package unnamed;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * After a script that changed the page: with withState the reply is the page state once the view
 * has loaded, otherwise the script's own answer.
 */
public final class ResultCallback extends EvaluateCallback {
    public final boolean withState;
    public final WebView view;

    public ResultCallback(BrowserCommands commands, boolean withState, WebView view) {
        super(commands);
        this.withState = withState;
        this.view = view;
    }

    @Override
    protected void onValue(JSONObject value) {
        if (withState) {
            commands.scheduleLoadCheck(view, null);
        } else {
            commands.replyActive(value);
        }
    }
}
