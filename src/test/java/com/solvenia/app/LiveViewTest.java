/*
 * Checks the live view from the page's side: the plug-in binds the running service and hands it a
 * texture surface and bounds, and tests then resize, close, route taps and type through it. Each
 * test starts the browser with runBrowser and opens session s-1 first; taps go to the page
 * WebView, which raises a hit-test event whose gesture id the test answers with
 * dispatchLiveViewTouch.
 */
package com.solvenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import unnamed.InputProxyView;

/** The page's live view of the running browser: attach, layout, touch routing and the keyboard. */
public class LiveViewTest extends BrowserHarness {

    @Test
    public void openLiveViewAttachesAndResolvesWithTheState() throws Exception {
        runBrowser();
        JSONObject opened = openLiveView("s-1");
        assertTrue(opened.getBoolean("opened"));
        assertEquals("s-1", opened.getJSONObject("state").getString("sessionId"));
        assertEquals("tab-1", opened.getJSONObject("state").getJSONArray("tabs").getJSONObject(0).getString("id"));
        assertEquals("s-1", lastEvent("liveViewState").getString("sessionId"));
        // The service keeps the attached session and renders to the plug-in's surface.
        assertEquals("s-1", service.sessionId);
        assertEquals(plugin().textureSurface, service.surface);
    }

    @Test
    public void updateLiveViewResizesTheDisplayAndIgnoresOtherSessions() throws Exception {
        runBrowser();
        openLiveView("s-1");
        JSONObject updated = resolved(call("updateLiveView", bounds("s-1", 150, 60)));
        assertTrue(updated.getBoolean("updated"));
        idle();
        // The new width reaches the virtual display only after the main looper runs the update.
        assertEquals(150, service.virtualDisplay.getDisplay().getWidth());
        // An update for a session other than s-1 is answered without change.
        assertFalse(resolved(call("updateLiveView", bounds("s-2", 100, 60))).getBoolean("updated"));
    }

    @Test
    public void closeLiveViewDetachesTheClient() throws Exception {
        runBrowser();
        openLiveView("s-1");
        // Closing another session's view is refused and leaves s-1 attached.
        assertFalse(resolved(call("closeLiveView", new JSONObject().put("sessionId", "other"))).getBoolean("closed"));
        assertTrue(resolved(call("closeLiveView", new JSONObject().put("sessionId", "s-1"))).getBoolean("closed"));
        idle();
        // Detaching clears the service's client, the session's id and the plug-in's view.
        assertNull(service.clientMessenger);
        assertNull(service.browserSession.sessionId);
        assertNull(plugin().textureView);
    }

    @Test
    public void aSecondClientIsRefused() throws Exception {
        runBrowser();
        openLiveView("s-1");
        List<Message> replies = new ArrayList<>();
        // Replies are copied, since the looper recycles a Message after handling it.
        Messenger other = new Messenger(new Handler(Looper.getMainLooper(), message -> replies.add(Message.obtain(message))));
        Bundle data = new Bundle();
        data.putString("sessionId", "s-2");
        data.putParcelable("surface", new Surface(new SurfaceTexture(0)));
        data.putInt("width", 100);
        data.putInt("height", 100);
        Message attach = Message.obtain(null, 1);
        attach.setData(data);
        attach.replyTo = other;
        // The message goes straight to the service's binder, past the harness boundary, so its
        // Bundle arrives as built.
        new Messenger(service.onBind(null)).send(attach);
        idle();
        // The first reply to the second client carries the refusal text, and s-1 stays attached.
        assertEquals(104, replies.get(0).what);
        assertEquals("Agent Browser is already open in another Prism view.", replies.get(0).getData().getString("error"));
        assertEquals("s-1", service.sessionId);
    }

    @Test
    public void aTouchGoesToTheBrowserOnFocusAndToThePageOtherwise() throws Exception {
        runBrowser();
        openLiveView("s-1");
        WebView tab = activeTab();
        // A tap at page pixel 30, 40 raises one hit-test event for its gesture.
        int gesture = touch(30, 40);
        assertEquals(gesture, lastEvent("liveViewHitTest").getInt("gestureId"));
        assertTrue(resolved(call("dispatchLiveViewTouch", focus("s-1", gesture, true))).getBoolean("dispatched"));
        idle();
        MotionEvent browserTouch = ShadowTabWebView.lastTouch.get(tab);
        assertEquals(MotionEvent.ACTION_UP, browserTouch.getActionMasked());
        // The view's left edge sits at page x 10, so page x 30 becomes tab x 20.
        assertEquals(20f, browserTouch.getX(), 0.01f);
        WebView page = activityController.get().getWebView();
        // The focused gesture never reaches the page WebView's recorded touches.
        assertNull(ShadowTabWebView.lastTouch.get(page));

        int pageGesture = touch(30, 40);
        // With focus false the same tap goes to the page at its own coordinates, and the tab keeps
        // its earlier touch.
        assertTrue(resolved(call("dispatchLiveViewTouch", focus("s-1", pageGesture, false))).getBoolean("dispatched"));
        assertEquals(30f, ShadowTabWebView.lastTouch.get(page).getX(), 0.01f);
        assertEquals(browserTouch, ShadowTabWebView.lastTouch.get(tab));
        // A gesture id already dispatched cannot be dispatched again.
        assertFalse(resolved(call("dispatchLiveViewTouch", focus("s-1", pageGesture, true))).getBoolean("dispatched"));
    }

    @Test
    public void committedTextReachesTheTabsInputConnection() throws Exception {
        runBrowser();
        openLiveView("s-1");
        int gesture = touch(30, 40);
        // After a focused tap the page side shows a proxy view and raises the soft keyboard.
        resolved(call("dispatchLiveViewTouch", focus("s-1", gesture, true)));
        idle();
        InputProxyView proxy = inputProxy();
        assertNotNull(proxy);
        InputMethodManager keyboard = app.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Text committed through the proxy's connection is forwarded to the tab's connection,
        // where the shadow records it.
        proxy.onCreateInputConnection(new EditorInfo()).commitText("hello", 1);
        idle();
        assertEquals(List.of("hello"), ShadowTabWebView.committedText);
    }

    private static JSONObject focus(String sessionId, int gestureId, boolean focus) throws Exception {
        return new JSONObject().put("sessionId", sessionId).put("gestureId", gestureId).put("focus", focus);
    }

    /** A tap on the page's WebView at the given page pixel; returns the gesture's id. */
    private int touch(float x, float y) {
        WebView page = activityController.get().getWebView();
        long now = SystemClock.uptimeMillis();
        // Counts events before the tap so the check below sees exactly one new event.
        int events = this.events.size();
        // Down and up 40 ms apart at the same point form one tap.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(events + 1, this.events.size());
        // optInt gives 0 when the event has no gesture id.
        return lastEvent("liveViewHitTest").optInt("gestureId");
    }

    private InputProxyView inputProxy() {
        ViewGroup content = activityController.get().findViewById(android.R.id.content);
        for (int index = 0; index < content.getChildCount(); index++) {
            // The proxy is a direct child of the content view, found by its type.
            if (content.getChildAt(index) instanceof InputProxyView proxy) {
                return proxy;
            }
        }
        return null;
    }
}
