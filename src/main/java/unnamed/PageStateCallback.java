package unnamed;

import android.webkit.WebView;

import org.json.JSONObject;

/** Adds the tab list to the page-state script's answer and hands it on. */
public final class PageStateCallback extends EvaluateCallback {
    public final WebView view;
    public final EvaluateCallback next;

    public PageStateCallback(BrowserCommands commands, WebView view, EvaluateCallback next, int kind) {
        super(commands);
        this.view = view;
        this.next = next;
    }

    @Override
    protected void onValue(JSONObject value) {
        BrowserUtils.putValue(value, "tabs", commands.tabController.tabsJson());
        next.onResult(null, value);
    }
}
