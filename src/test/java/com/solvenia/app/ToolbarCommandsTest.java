/*
 * Sends commandLiveView calls for session s-1 to a running, attached browser and checks the state
 * each call resolves with and the liveViewState events the page receives. command idles the main
 * looper before reading a call's result and returns its state object. activeTabId picks the id of
 * the tab entry flagged active. The page must be attached with openLiveView before commands are
 * accepted.
 */
package com.solvenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The page's toolbar commands on the attached browser, and the state they publish. */
public class ToolbarCommandsTest extends BrowserHarness {

    @Test
    public void tabCommandsOpenSwitchAndCloseTabs() throws Exception {
        runBrowser();
        openLiveView("s-1");
        // A URL without a scheme is expected back with https added, and the new tab becomes
        // active.
        JSONArray tabs = command(new JSONObject().put("kind", "openTab").put("url", "example.org")).getJSONArray("tabs");
        assertEquals("tab-2", activeTabId(tabs));
        assertEquals("https://example.org", tabs.getJSONObject(1).getString("url"));

        assertEquals("tab-1", activeTabId(command(new JSONObject().put("kind", "switchTab").put("tabId", "tab-1"))
                .getJSONArray("tabs")));
        // An unknown tab id is rejected rather than ignored.
        assertEquals("Tab does not exist.", rejected(commandCall(new JSONObject().put("kind", "switchTab").put("tabId", "tab-9"))));

        // closeTab with no tabId closes the active tab. After the switch that is tab-1, which
        // leaves only tab-2, now active.
        tabs = command(new JSONObject().put("kind", "closeTab")).getJSONArray("tabs");
        assertEquals(1, tabs.length());
        assertEquals("tab-2", activeTabId(tabs));
        // The published event must carry the same tab entry as the command's answer.
        assertEquals(tabs.getJSONObject(0).toString(), lastEvent("liveViewState").getJSONArray("tabs").getJSONObject(0).toString());
    }

    @Test
    public void navigateLoadsTheUrlInTheActiveTab() throws Exception {
        runBrowser();
        openLiveView("s-1");
        // Surrounding spaces are expected to be trimmed before the URL is loaded.
        JSONObject state = command(new JSONObject().put("kind", "navigate").put("url", " https://news.example/a "));
        assertEquals("https://news.example/a", state.getString("url"));
        assertEquals("https://news.example/a", shadowOf(activeTab()).getLastLoadedUrl());
    }

    @Test
    public void unknownKindsAndDetachedPagesAreRejected() throws Exception {
        runBrowser();
        // Before openLiveView attaches the page, commands are refused.
        assertEquals("The live Android browser is not attached.", rejected(commandCall(new JSONObject().put("kind", "reload"))));
        openLiveView("s-1");
        assertEquals("Browser command is unsupported in the Prism toolbar: fly",
                rejected(commandCall(new JSONObject().put("kind", "fly"))));
        // A rejected command leaves the attached session id unchanged.
        assertEquals("s-1", service.sessionId);
    }

    @Test
    public void aPopupOpensATab() throws Exception {
        runBrowser();
        openLiveView("s-1");
        WebView opener = activeTab();
        // onCreateWindow hands the new WebView back through this transport, carried in the
        // message's obj, as WebView expects.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message created = Message.obtain(new Handler(Looper.getMainLooper()));
        created.obj = transport;
        // true tells WebView that a window was created for the popup.
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, created));
        assertEquals(transport.getWebView(), activeTab());
        // The state event is sent later, so the looper must run before it is read.
        idle();
        assertEquals("tab-2", activeTabId(lastEvent("liveViewState").getJSONArray("tabs")));
    }

    private String commandCall(JSONObject command) throws Exception {
        return call("commandLiveView", new JSONObject().put("sessionId", "s-1").put("command", command));
    }

    /** Runs a toolbar command and returns the state it resolves with. */
    private JSONObject command(JSONObject command) throws Exception {
        String callId = commandCall(command);
        // Lets the command's main-thread work finish before its result is read.
        idle();
        return resolved(callId).getJSONObject("state");
    }

    private static String activeTabId(JSONArray tabs) throws Exception {
        for (int index = 0; index < tabs.length(); index++) {
            if (tabs.getJSONObject(index).getBoolean("active")) {
                return tabs.getJSONObject(index).getString("id");
            }
        }
        // null when no entry is active, which makes an assertEquals against an id fail.
        return null;
    }
}
