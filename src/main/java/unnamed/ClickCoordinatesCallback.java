/*
 * Receives the viewport size that the page evaluation returned, then taps the stored point through
 * tapViewportPoint and schedules a load check on the same view.
 */
package unnamed;

import android.webkit.WebView;

import org.json.JSONObject;

/** Taps the requested page point once the page has reported its viewport size. */
public final class ClickCoordinatesCallback extends EvaluateCallback {
    public final double x;
    public final double y;
    public final WebView view;

    public ClickCoordinatesCallback(BrowserCommands commands, double x, double y, WebView view) {
        super(commands);
        this.x = x;
        this.y = y;
        this.view = view;
    }

    @Override
    protected void onValue(JSONObject value) {
        // An absent width or height arrives as NaN, since optDouble returns NaN for missing keys.
        BrowserCommands.tapViewportPoint(view, x, y, value.optDouble("width"), value.optDouble("height"));
        commands.scheduleLoadCheck(view, null);
    }
}
