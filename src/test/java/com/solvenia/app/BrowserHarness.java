/*
 * Sets up each test with the app's activity and bridge, records every plug-in result and event the
 * bridge reports, and offers helpers that start the service, bind it through a parcelling boundary
 * and answer page scripts. Tests move the main looper by hand while OkHttp threads and executors
 * run freely, so shared recordings use concurrent collections and waitFor polls them. A test
 * starts a service before opening the live view or using the control socket; closeServer stops
 * both afterwards.
 */
package com.solvenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import unnamed.HostBridge;

/**
 * Runs the app as the host would: MainActivity with its bridge, the real service started from the
 * intent the plug-in sends, and a control server on loopback standing in for the backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTabWebView.class)
public abstract class BrowserHarness {
    protected Application app;
    protected ActivityController<MainActivity> activityController;
    protected HostBridge bridge;
    protected AgentBrowserService service;
    /**
     * Each plug-in call's outcome by callback id, as the success flag then the data.
     */
    protected final Map<String, Object[]> results = new ConcurrentHashMap<>();
    /**
     * Events in arrival order as name then data; lastEvent reads from the end.
     */
    protected final List<Object[]> events = new CopyOnWriteArrayList<>();
    protected final MockWebServer controlServer = new MockWebServer();
    /**
     * Filled on an OkHttp thread and read on the test thread.
     */
    protected final List<String> controlMessages = new CopyOnWriteArrayList<>();
    /**
     * Set on an OkHttp thread when the server side opens, and polled from the test thread.
     */
    protected volatile WebSocket controlSocket;

    @Before
    public void launchApp() {
        // The shadow's fields are static and outlive a test, so they are reset: loads count as
        // finished, no committed text, no recorded touches.
        ShadowTabWebView.progress = 100;
        ShadowTabWebView.committedText.clear();
        ShadowTabWebView.lastTouch.clear();
        app = RuntimeEnvironment.getApplication();
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = activityController.get().getBridge();
        // Lets the window's first layout pass run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        bridge.addListener(new HostBridge.Listener() {
            @Override
            public void onResult(String callbackId, boolean success, JSONObject data) {
                results.put(callbackId, new Object[] {success, data});
            }

            @Override
            public void onEvent(String pluginName, String eventName, JSONObject data) {
                events.add(new Object[] {eventName, data});
            }
        });
    }

    @After
    public void closeServer() throws Exception {
        if (service != null) {
            // Only tests that started a service have one to stop.
            service.stopService();
        }
        controlServer.close();
    }

    protected String call(String method, JSONObject data) {
        return bridge.call("AgentBrowser", method, data);
    }

    protected JSONObject resolved(String callbackId) {
        Object[] result = awaitResult(callbackId);
        assertTrue("rejected: " + result[1], (Boolean) result[0]);
        return (JSONObject) result[1];
    }

    protected String rejected(String callbackId) {
        Object[] result = awaitResult(callbackId);
        assertEquals("resolved: " + result[1], false, result[0]);
        // A rejection's reason is in message; optString gives an empty string when absent.
        return ((JSONObject) result[1]).optString("message");
    }

    private Object[] awaitResult(String callbackId) {
        waitFor(() -> results.containsKey(callbackId));
        return results.get(callbackId);
    }

    protected JSONObject lastEvent(String name) {
        // Scans from the newest event, so the latest of that name wins; null when there is none.
        for (int index = events.size() - 1; index >= 0; index--) {
            if (name.equals(events.get(index)[0])) {
                return (JSONObject) events.get(index)[1];
            }
        }
        return null;
    }

    protected static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; other threads (OkHttp, executors) keep going. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall time, polling every 10 ms; the looper's clock moves only by what
        // idle runs.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        fail("condition not met in time");
    }

    /** The control socket's server side: it records what the phone sends. */
    protected String controlUrl() {
        // Each call queues one upgrade response, so it serves exactly one socket connection.
        controlServer.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                controlSocket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                controlMessages.add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the phone's close with code 1000 completes the close handshake.
                webSocket.close(1000, null);
            }
        }));
        return "ws://127.0.0.1:" + controlServer.getPort() + "/control";
    }

    protected static Intent startIntent(String controlUrl, String ticket, String initialUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgentBrowserService.class)
                .setAction("com.solvenia.app.action.START_AGENT_BROWSER")
                .putExtra("controlUrl", controlUrl)
                .putExtra("deviceTicket", ticket);
        // The initial URL extra is left out entirely when null.
        return initialUrl == null ? intent : intent.putExtra("initialUrl", initialUrl);
    }

    /** The system's part of a start: run the service, list it as running and let clients bind it. */
    protected AgentBrowserService runService(Intent intent) {
        // create() runs only onCreate; running, binding and starting are done by hand below.
        service = Robolectric.buildService(AgentBrowserService.class, intent).create().get();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, AgentBrowserService.class);
        // Listing the service as running lets code that asks the activity manager find it.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
        // Binds to this component get the service's binder wrapped in processBoundary.
        shadowOf(app).setComponentNameAndServiceForBindService(info.service, processBoundary(service.onBind(intent)));
        service.onStartCommand(intent, 0, 1);
        idle();
        return service;
    }

    /**
     * The service runs in its own process, so what the page's client sends it is parceled: a
     * touch event arrives as a copy that the sender may recycle at once.
     */
    private static IBinder processBoundary(IBinder serviceBinder) {
        Messenger service = new Messenger(serviceBinder);
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                // The touch is replaced by MotionEvent.obtain's copy, so a sender that recycles
                // its event does not change what the service sees.
                Message copy = Message.obtain(message);
                MotionEvent touch = copy.getData().getParcelable("touchEvent");
                if (touch != null) {
                    copy.getData().putParcelable("touchEvent", MotionEvent.obtain(touch));
                }
                try {
                    service.send(copy);
                    return true;
                } catch (RemoteException error) {
                    return false;
                }
            }
        }).getBinder();
    }

    /** A running browser with one tab and its control socket on the loopback server. */
    protected AgentBrowserService runBrowser() {
        // Ticket ticket-1 and the start.example page; the command and live-view tests build on
        // this.
        return runService(startIntent(controlUrl(), "ticket-1", "https://start.example/"));
    }

    protected WebView activeTab() {
        WebView tab = service.browserSession.activeView;
        assertNotNull(tab);
        return tab;
    }

    /** Answers the last script evaluated in the tab as Chromium would. */
    protected static void answerScript(WebView tab, String json) {
        // evaluateJavascript's callback receives the script's value as JSON, so a string result
        // arrives quoted.
        shadowOf(tab).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(json));
    }

    protected AgentBrowserPlugin plugin() {
        return (AgentBrowserPlugin) bridge.getPlugin("AgentBrowser");
    }

    protected JSONObject bounds(String sessionId, int width, int height) throws Exception {
        WebView page = activityController.get().getWebView();
        // The view's box sits at 10, 20 on the page; the viewport is the page WebView's current
        // size.
        return new JSONObject().put("sessionId", sessionId).put("left", 10).put("top", 20).put("width", width)
                .put("height", height).put("viewportWidth", page.getWidth()).put("viewportHeight", page.getHeight());
    }

    /** Opens the view and plays the system's part: the service connection and the ready surface. */
    protected JSONObject openLiveView(String sessionId) throws Exception {
        String callId = call("openLiveView", bounds(sessionId, 200, 100));
        // Lets the plug-in's bind and setup run before the surface is announced.
        idle();
        // Announcing the surface at 200 by 100, the size given in the bounds, completes the open.
        plugin().textureView.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 200, 100);
        return resolved(callId);
    }
}
