package unnamed;

import android.webkit.WebView;

import org.json.JSONArray;

/** Lists and closes the presentation's tabs for commands. */
public final class TabController {
    public final AgentBrowserPresentation presentation;

    public TabController(int kind, AgentBrowserPresentation presentation) {
        this.presentation = presentation;
    }

    /** Each tab in creation order with its id, url, title and whether it is the active one. */
    public JSONArray tabsJson() {
        JSONArray tabs = new JSONArray();
        for (WebView view : presentation.tabs) {
            tabs.put(BrowserUtils.jsonOf(
                    "id", presentation.idByTab.get(view),
                    "url", StringUtil.truncate(4096, view.getUrl()),
                    "title", StringUtil.truncate(256, view.getTitle()),
                    "active", view == presentation.activeView));
        }
        return tabs;
    }

    /**
     * Closes the named tab, or the active one when tabId is null, and returns the tab that is
     * active afterwards. Closing the active tab selects the most recently used one left; closing
     * the last tab opens a blank one, so commands always find an active tab.
     */
    public WebView closeTab(String tabId) {
        WebView tab = tabId == null ? presentation.getActiveTab() : presentation.tabsById.get(tabId);
        if (tab == null) {
            Failures.argumentError("Tab does not exist.");
        }
        boolean wasActive = tab == presentation.activeView;
        presentation.closeTab(tab);
        if (presentation.tabs.isEmpty()) {
            WebView blank = presentation.createTab();
            presentation.selectTab(blank);
            blank.loadUrl("about:blank");
        } else if (wasActive) {
            AgentBrowserPresentation.focusMostRecentTab(presentation);
        }
        return presentation.getActiveTab();
    }
}
