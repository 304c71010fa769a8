/*
 * Drives the browser service end to end as the agent would: each test connects the control socket,
 * sends command envelopes, plays Chromium's part by answering the page script the tab was asked to
 * run, and reads the phone's replies in arrival order. The main looper's clock is moved by hand,
 * so waits, load checks and timeouts fire at set points.
 */
package com.solvenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;

/** The agent's commands over the control socket, with the control server on loopback. */
public class AgentCommandsTest extends BrowserHarness {
    /**
     * What the page script returns for the start page: one link with ref e1 and a 412 by 915
     * viewport.
     */
    private static final String PAGE = "{\"url\":\"https://start.example/\",\"title\":\"Start\","
            + "\"elements\":[{\"ref\":\"e1\",\"role\":\"link\",\"name\":\"News\"}],"
            + "\"viewport\":{\"width\":412,\"height\":915},\"scroll\":{\"x\":0,\"y\":0}}";

    @Test
    public void stateRoundTripsThroughThePageScript() throws Exception {
        connect();
        send("r1", new JSONObject().put("kind", "state"));
        // The state command runs the page script and replies only after its JSON answer arrives.
        answerScript(awaitScript(), PAGE);
        JSONObject reply = reply(0);
        assertEquals("command.result", reply.getString("type"));
        assertEquals("r1", reply.getString("requestId"));
        JSONObject result = reply.getJSONObject("result");
        assertTrue(result.getBoolean("ok"));
        assertEquals("e1", result.getJSONArray("elements").getJSONObject(0).getString("ref"));
        // PAGE has no tabs field, so the tab list is added to the result by the phone itself.
        assertEquals("tab-1", result.getJSONArray("tabs").getJSONObject(0).getString("id"));
    }

    @Test
    public void navigateRepliesWithTheStateOnceThePageHasLoaded() throws Exception {
        connect();
        // Progress 40 keeps the page counted as loading, so no state script may run yet.
        ShadowTabWebView.progress = 40;
        send("r1", new JSONObject().put("kind", "navigate").put("url", "https://news.example/"));
        WebView tab = activeTab();
        waitFor(() -> "https://news.example/".equals(shadowOf(tab).getLastLoadedUrl()));
        // A whole second passes with the page still loading, and no script has been evaluated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, shadowOf(tab).getLastEvaluatedJavascript());
        // Finishing the load lets the next load check, within 100 ms of clock, run the state
        // script.
        ShadowTabWebView.progress = 100;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        answerScript(awaitScript(), PAGE.replace("start.example", "news.example"));
        assertEquals("https://news.example/", reply(0).getJSONObject("result").getString("url"));
    }

    @Test
    public void anUnansweredCommandTimesOut() throws Exception {
        connect();
        send("r1", new JSONObject().put("kind", "state"));
        awaitScript();
        // Moving the clock 55 seconds with the script unanswered passes the command's deadline,
        // which sends a failed result instead of the state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        JSONObject result = reply(0).getJSONObject("result");
        assertFalse(result.getBoolean("ok"));
        assertEquals("Android browser command timed out on the phone.", result.getString("error"));
    }

    @Test
    public void aCancelledCommandGetsNoReply() throws Exception {
        connect();
        send("r1", new JSONObject().put("kind", "state"));
        WebView tab = awaitScript();
        // Cancellation arrives on the socket beside commands, keyed by the same request id.
        controlSocket.send(new JSONObject().put("type", "command.cancel").put("requestId", "r1").toString());
        waitFor(() -> service.browserSession.uiCommandRunner.activeCommand == null);
        // The late answer for the cancelled r1 must produce no message.
        answerScript(tab, PAGE);
        send("r2", new JSONObject().put("kind", "tabs"));
        assertEquals("r2", reply(0).getString("requestId"));
        // Only r2's reply was sent, so the first message is r2's.
        assertEquals(1, controlMessages.size());
    }

    @Test
    public void duplicateBlankAndUnknownCommandsAreRefused() throws Exception {
        connect();
        send("r1", new JSONObject().put("kind", "state"));
        awaitScript();
        // r1 is still waiting for its script, so reusing its id is refused at once.
        send("r1", new JSONObject().put("kind", "tabs"));
        assertEquals("Browser command request id is already pending.", reply(0).getJSONObject("result").getString("error"));
        // A blank request id is refused as invalid.
        send(" ", new JSONObject().put("kind", "tabs"));
        assertEquals("Browser command is invalid.", reply(1).getJSONObject("result").getString("error"));
        answerScript(activeTab(), PAGE);
        // The third message is r1's state reply, sent once the script is answered.
        reply(2);
        send("r3", new JSONObject().put("kind", "teleport"));
        assertEquals("Browser command is unsupported on Android: teleport", reply(3).getJSONObject("result").getString("error"));
    }

    @Test
    public void clickTapsTheElementCentreAndRepliesWithTheState() throws Exception {
        connect();
        send("r1", new JSONObject().put("kind", "click").put("ref", "e1"));
        WebView tab = awaitScript();
        // The script returns the element centre in viewport units; the expected x of 270 is 100
        // scaled by 1080/400, the tab's pixel width (the width the screenshot reports) over the
        // script's viewport width, and y scales the same way to 480.
        answerScript(tab, "{\"x\":100,\"y\":200,\"viewportWidth\":400,\"viewportHeight\":800}");
        MotionEvent tap = ShadowTabWebView.lastTouch.get(tab);
        // Only the last touch is kept: the up event that ends the tap.
        assertEquals(MotionEvent.ACTION_UP, tap.getActionMasked());
        assertEquals(270f, tap.getX(), 0.01f);
        assertEquals(480f, tap.getY(), 0.01f);
        // The state script follows the tap after a delay; 200 ms of clock covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        answerScript(tab, PAGE);
        assertEquals("https://start.example/", reply(0).getJSONObject("result").getString("url"));
    }

    @Test
    public void screenshotIsEncodedOffTheMainThread() throws Exception {
        connect();
        // The screenshot needs no script; its reply comes from the capture alone.
        send("r1", new JSONObject().put("kind", "screenshot"));
        JSONObject result = reply(0).getJSONObject("result");
        assertEquals(1080, result.getInt("width"));
        byte[] png = Base64.getDecoder().decode(result.getString("data"));
        // A PNG file starts with one byte and then the letters PNG, so bytes 1 to 3 show the
        // encoding.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void setViewportResizesTheTabsAndReloads() throws Exception {
        connect();
        send("r1", new JSONObject().put("kind", "setViewport").put("width", 400).put("height", 700)
                .put("deviceScaleFactor", 2).put("mode", "mobile"));
        WebView tab = activeTab();
        // The layout width changes first; the reload is posted later, so 400 ms of clock passes it
        // and exactly one reload is seen.
        waitFor(() -> tab.getLayoutParams().width == 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, shadowOf(tab).getReloadInvocations());
        // The reply waits for the reloaded page's state script.
        answerScript(tab, PAGE);
        assertTrue(reply(0).getJSONObject("result").getBoolean("ok"));
        send("r2", new JSONObject().put("kind", "resetViewport"));
        // resetViewport gives the tab back its match-parent width.
        waitFor(() -> tab.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Test
    public void aDebugBuildFetchesItsTicketFromTheBootstrap() throws Exception {
        String controlUrl = controlUrl();
        try (MockWebServer bootstrap = new MockWebServer()) {
            bootstrap.enqueue(new MockResponse().setBody(
                    new JSONObject().put("controlUrl", controlUrl).put("ticket", "debug-ticket").toString()));
            // Marks the running app as debuggable before the service starts, since the debug
            // bootstrap path is under test.
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            // No control URL or ticket is passed; both must come from the bootstrap's JSON.
            runService(startIntent(null, null, null)
                    .putExtra("debugBootstrapUrl", "http://127.0.0.1:" + bootstrap.getPort() + "/lab/bootstrap"));
            assertEquals("/lab/bootstrap", bootstrap.takeRequest(5, TimeUnit.SECONDS).getPath());
            waitFor(() -> controlSocket != null);
            // The first request to the control server is the socket upgrade, carrying the
            // bootstrap's ticket as a Bearer token.
            assertEquals("Bearer debug-ticket", controlServer.takeRequest().getHeader("Authorization"));
        }
    }

    private void connect() {
        // Starts the browser on its start page and waits until the server side of the socket has
        // opened.
        runBrowser();
        waitFor(() -> controlSocket != null);
    }

    private void send(String requestId, JSONObject command) throws Exception {
        // Commands travel in an envelope of type command with the request id beside the command
        // object.
        controlSocket.send(new JSONObject().put("type", "command").put("requestId", requestId)
                .put("command", command).toString());
        // Runs main-looper work already posted; slower steps are awaited by callers with waitFor.
        idle();
    }

    /** Waits for the active tab to be asked to run a script and returns the tab. */
    private WebView awaitScript() {
        WebView tab = activeTab();
        waitFor(() -> shadowOf(tab).getLastEvaluatedJavascriptCallback() != null);
        return tab;
    }

    private JSONObject reply(int index) throws Exception {
        // The index counts every message the phone sent, in arrival order, so reply(0) is the
        // first.
        waitFor(() -> controlMessages.size() > index);
        return new JSONObject(controlMessages.get(index));
    }
}
