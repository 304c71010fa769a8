/*
 * Turns a tab's WebView chrome callbacks into changes on the shared presentation, whose tab maps
 * and state publishing every method uses; a window request is answered by creating and selecting a
 * tab before the transport message goes back to WebView.
 */
package unnamed;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Publishes load progress, opens a page's window.open in a new tab and closes it on window.close. */
public final class TabChromeClient extends WebChromeClient {
    public final AgentBrowserPresentation presentation;

    public TabChromeClient(AgentBrowserPresentation presentation) {
        this.presentation = presentation;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        presentation.publishState();
    }

    /** A page past the 32-tab limit gets no window. */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView tab;
        try {
            // createTab refuses with IllegalStateException once the limit is reached; returning
            // false tells WebView that no window was made.
            tab = presentation.createTab();
        } catch (IllegalStateException tooManyTabs) {
            AgentBrowserPresentation.logStatus(tooManyTabs.getMessage());
            return false;
        }
        // Selecting first makes the opened window the active tab.
        presentation.selectTab(tab);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(tab);
        // Sending the transport message hands the new tab to WebView, which then loads the
        // requested page into it.
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // A WebView missing from idByTab, such as one already closed, is ignored.
        String tabId = presentation.idByTab.get(window);
        if (tabId != null) {
            presentation.tabController.closeTab(tabId);
            presentation.publishState();
        }
    }
}
