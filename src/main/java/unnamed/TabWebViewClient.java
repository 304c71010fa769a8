/*
 * Republishes the presentation's whole state when any tab starts or finishes loading a page; the
 * view and URL are not used, so loads in background tabs publish too.
 */
package unnamed;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Publishes the state when a tab's page starts and finishes loading. */
public final class TabWebViewClient extends WebViewClient {
    public final AgentBrowserPresentation presentation;

    public TabWebViewClient(AgentBrowserPresentation presentation) {
        this.presentation = presentation;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        presentation.publishState();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        presentation.publishState();
    }
}
