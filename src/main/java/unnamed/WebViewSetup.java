package unnamed;

import android.webkit.WebView;

public final class WebViewSetup {
    private WebViewSetup() {
    }

    /**
     * Once per process, before the first tab: the service's own process keeps its WebView data
     * apart from the app's, as Android requires of a second WebView process.
     */
    public static void initialize() {
        WebView.setDataDirectorySuffix("agent_browser");
    }
}
