/*
 * Starts and stops AgentBrowserService and embeds the browser it renders into the host activity.
 * startBrowser fetches a device ticket over HTTP on a single-thread executor, starts the service,
 * then waits for its start result. openLiveView installs a TextureView beneath the transparent
 * WebView and binds to the service; once a Surface and pixel bounds exist, it sends an attach
 * message over a pair of Messengers. Touches inside the surface rectangle are buffered until
 * dispatchLiveViewTouch picks a route for that gesture, or dropped after a timeout. The live-view
 * fields are shared across these paths on the main looper, and releaseLiveView resets them in a
 * fixed order.
 */
package com.solvenia.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AgentBrowserSupport;
import unnamed.AppOrigins;
import unnamed.BrowserLiveRequest;
import unnamed.BrowserServiceConnection;
import unnamed.DeviceTicket;
import unnamed.DispatchRunnable;
import unnamed.Failures;
import unnamed.InputProxyView;
import unnamed.LiveSurfaceListener;
import unnamed.LiveViewBounds;
import unnamed.PixelBounds;
import unnamed.ProxyInputConnection;
import unnamed.SessionCookies;
import unnamed.StartResultReceiver;
import unnamed.TaskRunnable;
import unnamed.ae0;
import unnamed.pf;
import unnamed.sd0;
import unnamed.td0;
import unnamed.w30;

/**
 * Keeps at most one live-view request; openLiveView releases the current one before storing a new
 * one, and releaseLiveView resets every live-view field below together.
 */
@pf(name = "AgentBrowser")
public final class AgentBrowserPlugin extends sd0 {
    /**
     * The preferences file holds only the two keys below: a device id created once and then
     * reused, and the last start or live-view error, which status() reports and a successful start
     * removes.
     */
    private static final String PREFS_NAME = "solvenia.android.agent_browser";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_LAST_ERROR = "last_error";
    /**
     * Event names passed to notifyListeners; a hit-test event carries the gesture id that a later
     * dispatchLiveViewTouch must echo to choose the gesture's route.
     */
    private static final String EVENT_LIVE_VIEW_STATE = "liveViewState";
    private static final String EVENT_LIVE_VIEW_ERROR = "liveViewError";
    private static final String EVENT_LIVE_VIEW_HIT_TEST = "liveViewHitTest";
    /**
     * A buffered gesture waits at most this long for a matching dispatchLiveViewTouch before it is
     * cancelled.
     */
    private static final long TOUCH_DECISION_TIMEOUT_MS = 250L;
    /**
     * Upper limit in pixels for each side of the surface, checked separately for width and height
     * in resolvePixelBounds.
     */
    private static final int MAX_SURFACE_PIXELS = 8192;
    /**
     * Once this many events of one undecided gesture are buffered, the gesture is cancelled
     * instead of buffering more.
     */
    private static final int MAX_PENDING_TOUCH_EVENTS = 64;
    private static final int MAX_TICKET_RESPONSE_BYTES = 64 * 1024;
    /**
     * Routing states: IDLE owns no gesture, PENDING buffers events awaiting a decision, NATIVE
     * forwards them to the service, PRISM replays them into the WebView, and CANCELLED swallows
     * the rest of a gesture until it ends.
     */
    private static final int TOUCH_ROUTE_IDLE = 0;
    private static final int TOUCH_ROUTE_PENDING = 1;
    private static final int TOUCH_ROUTE_NATIVE = 2;
    private static final int TOUCH_ROUTE_PRISM = 3;
    private static final int TOUCH_ROUTE_CANCELLED = 4;
    public static final AgentBrowserSupport Companion = new AgentBrowserSupport();
    /**
     * A single worker, so browser starts run one after another; handleOnDestroy shuts it down with
     * interruption.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Session id and CSS bounds of the open live view. It stays set across handleOnStop so
     * handleOnStart can rebuild the texture, and is cleared only by a release that clears the
     * request.
     */
    public BrowserLiveRequest liveRequest;
    /**
     * Pixel rectangle derived from liveRequest's bounds: x and y place views inside the content
     * view, while left and top are measured from the WebView's own origin.
     */
    public PixelBounds pixelBounds;
    /**
     * Messenger to the bound service; null until the connection supplies one, and set back to null
     * by every unbind.
     */
    public Messenger serviceMessenger;
    /**
     * Reply channel attached to every outgoing message; load() creates it on the main looper, so
     * service replies are handled on the UI thread.
     */
    private Messenger clientMessenger;
    public TextureView textureView;
    public Surface textureSurface;
    private InputProxyView inputProxy;
    /**
     * Command calls waiting for a completed or error reply, keyed by the random request id sent
     * with each command.
     */
    private final HashMap<String, td0> pendingCommandCalls = new HashMap<>();
    /**
     * The openLiveView call waiting for the attached reply; it is cleared once it gets that reply
     * or when failLiveView or a clearing release runs.
     */
    private td0 pendingOpenCall;
    /**
     * Copies of the events of the current undecided gesture, owned here and recycled when they are
     * replayed or cleared.
     */
    private final ArrayDeque<MotionEvent> pendingTouchEvents = new ArrayDeque<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int touchRoute = TOUCH_ROUTE_IDLE;
    /**
     * Numbers each gesture that enters PENDING, so decisions and timeouts for an older id can be
     * ignored.
     */
    private int touchGestureId = 0;
    /**
     * attachSent means the attach message went out; liveAttached means the service confirmed it.
     * Resize and detach check attachSent, while touches and commands need liveAttached.
     */
    private boolean attachSent;
    public boolean serviceBound;
    public boolean liveAttached;
    public boolean surfaceReady;
    /**
     * Starts true so a live view can be opened before any start callback; handleOnStop clears it,
     * which blocks installTextureView and tryAttachLiveView.
     */
    private boolean hostStarted = true;

    private final BrowserServiceConnection browserConnection = new BrowserServiceConnection(this);

    @Override
    public void load() {
        // sendServiceMessage sends nothing while this is null, so no message can reach the service
        // before load() runs.
        clientMessenger = new Messenger(new Handler(Looper.getMainLooper(), message -> handleServiceMessage(message)));
    }

    @Override
    public void handleOnStart() {
        hostStarted = true;
        Activity activity = getActivity();
        // A rebuild is needed only when a stop released the texture but kept the request; the work
        // is posted to the UI thread.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            activity != null &&
            liveRequest != null &&
            textureView == null
        ) {
            activity.runOnUiThread(new DispatchRunnable(this, 2, activity));
        }
    }

    /**
     * Rebuilds the texture and reconnects for the stored request; a runtime failure ends the live
     * view through failLiveView instead of propagating.
     */
    public static void runPendingCall(AgentBrowserPlugin plugin, Activity activity) {
        try {
            plugin.installTextureView(activity);
            plugin.connectBrowserService();
        } catch (RuntimeException error) {
            plugin.failLiveView(AgentBrowserSupport.errorMessage(Companion, error));
        }
    }

    @Override
    public void handleOnStop() {
        hostStarted = false;
        // Sends a detach and releases the views but keeps liveRequest, so a later start can
        // install a new texture for the same session.
        if (liveRequest != null) releaseLiveView(true, false);
    }

    @Override
    public void handleOnDestroy() {
        // Both flags are set, so waiting open and command calls are also failed before the
        // executor stops. shutdownNow interrupts a start still waiting for its result, and
        // runStart then records that interruption as its error.
        releaseLiveView(true, true);
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    @ae0
    public void getStatus(td0 call) {
        // getClass() only makes a null call fail immediately.
        call.getClass();
        call.j(status());
    }

    @ae0
    public void startBrowser(td0 call) {
        call.getClass();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            call.h("Agent Browser requires Android 11 or newer.", null, null, null);
            return;
        }

        // Takes the first origin in AppOrigins.AUTH_ORIGINS whose cookie SessionCookies reports as
        // a session; that origin becomes the base URL for the ticket request.
        String signedInOrigin = null;
        for (String target : AppOrigins.AUTH_ORIGINS) {
            if (SessionCookies.hasSession(SessionCookies.cookieFor(target))) {
                signedInOrigin = target;
                break;
            }
        }
        if (signedInOrigin == null) {
            call.h("Sign in to app-one.example, app-two.example, or app-three.example before opening Agent Browser.", null, null, null);
            return;
        }
        String baseUrl = signedInOrigin;
        // A blank initialUrl becomes null here, and runStart then puts a fixed start page into the
        // intent instead.
        String initialUrl = AgentBrowserSupport.trimToNull(Companion, call.g("initialUrl", null));
        // The device id is read or created on the calling thread before any work is queued.
        String deviceId = ensureDeviceId();

        // The rest runs on the single-thread executor through TaskRunnable, with the call carried
        // along.
        executor.execute(new TaskRunnable(this, baseUrl, deviceId, initialUrl, call, 1));
    }

    /**
     * Blocks its thread, first on the ticket POST and then for up to 15 seconds on the service's
     * start result. Every exception, including a timeout or an interruption, is saved as the last
     * error and its message is passed to call.h.
     */
    public static void runStart(AgentBrowserPlugin plugin, String baseUrl, String deviceId, String initialUrl, td0 call) {
        try {
            DeviceTicket ticket = plugin.requestTicket(baseUrl, deviceId, Build.MODEL);
            // Capacity one: a single result string is expected, handed over through
            // StartResultReceiver, which also gets a main-looper Handler.
            ArrayBlockingQueue<String> startResult = new ArrayBlockingQueue<>(1);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            StartResultReceiver startCallback = new StartResultReceiver(startResult, mainHandler);
            Context context = plugin.getContext();
            Intent intent = new Intent(context, AgentBrowserService.class);
            intent.setAction("com.solvenia.app.action.START_AGENT_BROWSER");
            intent.putExtra("controlUrl", ticket.controlUrl);
            intent.putExtra("deviceTicket", ticket.ticket);
            intent.putExtra("initialUrl", initialUrl == null ? "https://www.google.com" : initialUrl);
            intent.putExtra("startResult", startCallback);
            // From Android 8.0 a foreground-service start is used, because background starts of
            // ordinary services are restricted there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // poll returns null on timeout. Any string means the service answered, and a non-empty
            // one is thrown as its failure message.
            String startError = startResult.poll(15, TimeUnit.SECONDS);
            if (startError == null) {
                // On a timeout the service is sent the stop action before the failure is raised,
                // so it does not keep running unconfirmed.
                plugin.closeBrowser();
                throw new IllegalStateException("Android did not confirm Agent Browser startup.");
            }
            if (!startError.isEmpty()) throw new IllegalStateException(startError);
            // A confirmed start removes the earlier error before the fresh status is passed to the
            // call.
            plugin.preferences().edit().remove(KEY_LAST_ERROR).apply();
            call.j(plugin.status());
        } catch (Exception error) {
            String message = AgentBrowserSupport.errorMessage(Companion, error);
            plugin.preferences().edit().putString(KEY_LAST_ERROR, message).apply();
            call.h(message, null, null, null);
        }
    }

    @ae0
    public void stopBrowser(td0 call) {
        call.getClass();
        Activity activity = getActivity();
        // Without an activity there is no UI thread to release views on, so only the stop intent
        // is sent.
        if (activity == null) {
            closeBrowser();
            call.j(stoppedStatus());
            return;
        }
        activity.runOnUiThread(new DispatchRunnable(this, 3, call));
    }

    /**
     * Detaches, releases and unbinds the live view before sending the stop intent, then passes a
     * status with running forced to false.
     */
    public static void runWithCall(AgentBrowserPlugin plugin, td0 call) {
        plugin.releaseLiveView(true, true);
        plugin.closeBrowser();
        call.j(plugin.stoppedStatus());
    }

    @ae0
    public void openLiveView(td0 call) {
        call.getClass();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            call.h("Embedded Agent Browser requires Android 11 or newer.", null, null, null);
            return;
        }
        // Both helpers call h on invalid input themselves, so a null here only means return.
        String sessionId = requiredSessionId(call);
        LiveViewBounds bounds = requiredBounds(call);
        if (sessionId == null || bounds == null) return;
        // Opening only attaches to a browser that startBrowser already started; it never starts
        // the service.
        if (!isBrowserServiceRunning()) {
            call.h("Android Agent Browser is not running.", null, null, null);
            return;
        }

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            call.h("Beacon is not ready to open Agent Browser.", null, null, null);
            return;
        }
        activity.runOnUiThread(() -> {
            // Any earlier live view, even one for the same session, is released and its waiting
            // calls failed before the new request is stored.
            if (liveRequest != null) releaseLiveView(true, true);
            liveRequest = new BrowserLiveRequest(sessionId, bounds);
            // The call gets no result here: handleServiceMessage supplies one on attach, and
            // failLiveView or a clearing release fails it.
            pendingOpenCall = call;
            try {
                installTextureView(activity);
                connectBrowserService();
            } catch (RuntimeException error) {
                failLiveView(AgentBrowserSupport.errorMessage(Companion, error));
            }
        });
    }

    @ae0
    public void updateLiveView(td0 call) {
        call.getClass();
        String sessionId = requiredSessionId(call);
        LiveViewBounds bounds = requiredBounds(call);
        if (sessionId == null || bounds == null) return;
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            call.h("Beacon is not ready to position Agent Browser.", null, null, null);
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                // A request for another session, or no request at all, gets updated false instead
                // of an error.
                BrowserLiveRequest activeRequest = liveRequest;
                if (activeRequest == null || !sessionId.equals(activeRequest.sessionId)) {
                    w30 updated = new w30();
                    updated.i("updated", false);
                    call.j(updated);
                    return;
                }
                // Sizes are captured before applyTextureBounds recomputes pixelBounds, so a resize
                // message is sent only when the pixel size changes. Example: moving a 570 by 900
                // surface down 20 CSS pixels keeps both sizes and only changes the layout margins.
                int previousWidth = pixelBounds == null ? 0 : pixelBounds.width;
                int previousHeight = pixelBounds == null ? 0 : pixelBounds.height;
                activeRequest.bounds = bounds;
                applyTextureBounds(activity);
                if (
                    liveAttached && pixelBounds != null &&
                    (pixelBounds.width != previousWidth || pixelBounds.height != previousHeight)
                ) {
                    sendResizeLiveView();
                }
                w30 updated = new w30();
                updated.i("updated", true);
                call.j(updated);
            } catch (RuntimeException error) {
                // Failures while computing bounds fail only this call and leave the live view
                // open.
                call.h(AgentBrowserSupport.errorMessage(Companion, error), null, null, null);
            }
        });
    }

    @ae0
    public void closeLiveView(td0 call) {
        call.getClass();
        String sessionId = requiredSessionId(call);
        if (sessionId == null) return;
        Activity activity = getActivity();
        // closed is true only when the active request has this session id; otherwise nothing is
        // released and closed false is reported.
        Runnable closeCallback = () -> {
            BrowserLiveRequest activeRequest = liveRequest;
            boolean closed = activeRequest != null && sessionId.equals(activeRequest.sessionId);
            if (closed) releaseLiveView(true, true);
            w30 result = new w30();
            result.i("closed", closed);
            call.j(result);
        };
        // Without an activity the callback runs directly on the calling thread.
        if (activity == null) {
            closeCallback.run();
            return;
        }
        activity.runOnUiThread(closeCallback);
    }

    @ae0
    public void dispatchLiveViewTouch(td0 call) {
        call.getClass();
        String sessionId = requiredSessionId(call);
        // Both gestureId and focus must be present. focus picks the route: true sends the buffered
        // gesture to the service, false replays it into the WebView.
        Integer gestureId = call.e("gestureId", null);
        Boolean focus = call.c("focus", null);
        if (sessionId == null) return;
        if (gestureId == null || focus == null) {
            call.h("Android browser touch target is invalid.", null, null, null);
            return;
        }
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            call.h("Beacon is not ready to route browser input.", null, null, null);
            return;
        }
        activity.runOnUiThread(new TaskRunnable(this, sessionId, gestureId, focus, call, 0));
    }

    /**
     * A decision applies only while the same session is open, a gesture is still pending and its
     * id matches. Example: a reply for gesture 7 that arrives after the 250 ms timeout finds the
     * route CANCELLED or IDLE and reports dispatched false.
     */
    public static void runDispatchLiveViewTouch(AgentBrowserPlugin plugin, String sessionId, Integer gestureId, Boolean focus, td0 call) {
        BrowserLiveRequest activeRequest = plugin.liveRequest;
        int integerGestureId = gestureId;
        boolean focusSatisfied =
            activeRequest != null && sessionId.equals(activeRequest.sessionId) &&
            plugin.touchRoute == TOUCH_ROUTE_PENDING && plugin.touchGestureId == integerGestureId;
        if (focusSatisfied) plugin.resolvePendingTouchRoute(focus ? TOUCH_ROUTE_NATIVE : TOUCH_ROUTE_PRISM);
        w30 result = new w30();
        result.i("dispatched", focusSatisfied);
        call.j(result);
    }

    @ae0
    public void commandLiveView(td0 call) {
        call.getClass();
        String sessionId = requiredSessionId(call);
        w30 command = call.f("command", null);
        if (sessionId == null) return;
        // Commands whose JSON text is longer than 16384 characters are refused before anything is
        // posted to the UI thread.
        if (command == null || command.toString().length() > 16 * 1024) {
            call.h("Android browser command is invalid.", null, null, null);
            return;
        }
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            call.h("Beacon is not ready to control Agent Browser.", null, null, null);
            return;
        }
        activity.runOnUiThread(() -> {
            // Commands need a confirmed attach; attachSent alone is not enough.
            if (!(liveAttached && liveRequest != null && sessionId.equals(liveRequest.sessionId))) {
                call.h("The live Android browser is not attached.", null, null, null);
                return;
            }
            String requestId = UUID.randomUUID().toString();
            // The call is stored before sending so the reply can find it by request id; a failed
            // send removes it again.
            pendingCommandCalls.put(requestId, call);
            Bundle data = AgentBrowserSupport.sessionBundle(Companion, sessionId);
            data.putString("requestId", requestId);
            data.putString("command", command.toString());
            if (!sendServiceMessage(4, data)) {
                pendingCommandCalls.remove(requestId);
                call.h("Android Agent Browser disconnected.", null, null, null);
            }
        });
    }

    /**
     * Stopping goes through startService with the stop action, so this returns before the service
     * has acted on it.
     */
    private void closeBrowser() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        Context context = getContext();
        Intent intent = new Intent(context, AgentBrowserService.class);
        intent.setAction("com.solvenia.app.action.STOP_AGENT_BROWSER");
        context.startService(intent);
    }

    private void connectBrowserService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        // If a messenger or a binding already exists, or there is no request, binding is skipped
        // and only the attach is tried; that attach returns early while any piece is still
        // missing.
        if (serviceMessenger != null || serviceBound || liveRequest == null) {
            tryAttachLiveView();
            return;
        }
        Intent intent = new Intent(getContext(), AgentBrowserService.class);
        // BIND_AUTO_CREATE creates the service if needed. The result only says whether the bind
        // was accepted; the messenger comes later through browserConnection.
        serviceBound = getContext().bindService(intent, browserConnection, Context.BIND_AUTO_CREATE);
        if (!serviceBound) {
            Failures.stateError("Android could not connect to Agent Browser.");
        }
    }

    /**
     * The messenger is cleared first, so later sends fail even when the service was never bound.
     */
    private void disconnectBrowserService() {
        serviceMessenger = null;
        if (!serviceBound) return;
        serviceBound = false;
        try {
            getContext().unbindService(browserConnection);
        } catch (IllegalArgumentException ignored) {
            // The service connection is already gone.
        }
    }

    /**
     * Returns early when stopped, without a request, or when a texture is already installed, so
     * calling it again never adds a second texture.
     */
    private void installTextureView(Activity activity) {
        if (!hostStarted || liveRequest == null || textureView != null) return;
        ViewGroup content = AgentBrowserSupport.contentView(Companion, activity);
        WebView webView = getBridge().k;

        // The WebView becomes transparent so the texture added beneath it shows through, and its
        // touches now go through routePortalTouch.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setOnTouchListener((view, event) -> routePortalTouch(webView, event));

        TextureView texture = new TextureView(activity);
        // Marking the view opaque lets it skip blending with what lies behind it.
        texture.setOpaque(true);
        texture.setContentDescription("Browser page");
        texture.setFocusable(true);
        texture.setFocusableInTouchMode(true);
        texture.setSurfaceTextureListener(new LiveSurfaceListener(this, texture));
        textureView = texture;
        // applyTextureBounds computes pixelBounds but stops before setting layout params because
        // the new texture has no parent yet, so the params are built here instead.
        applyTextureBounds(activity);
        PixelBounds bounds = pixelBounds;
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            bounds.width,
            bounds.height
        );
        layout.leftMargin = bounds.x;
        layout.topMargin = bounds.y;
        // Index 0 puts the texture first among the content view's children, beneath the WebView.
        content.addView(texture, 0, layout);
    }

    /**
     * Recomputes pixelBounds from the request's CSS bounds, resizes the SurfaceTexture buffer once
     * one exists, and moves the view only when it already has a parent.
     */
    private void applyTextureBounds(Activity activity) {
        BrowserLiveRequest activeRequest = liveRequest;
        if (activeRequest == null) return;
        pixelBounds = resolvePixelBounds(activity, activeRequest.bounds);
        TextureView texture = textureView;
        if (texture == null) return;
        SurfaceTexture producer = texture.getSurfaceTexture();
        if (producer != null) {
            // Matching the buffer to the pixel size keeps the rendering at the surface's own
            // resolution.
            producer.setDefaultBufferSize(pixelBounds.width, pixelBounds.height);
        }
        if (texture.getParent() == null) return;
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(pixelBounds.width, pixelBounds.height);
        layout.leftMargin = pixelBounds.x;
        layout.topMargin = pixelBounds.y;
        texture.setLayoutParams(layout);
    }

    /**
     * Touch listener for the WebView. Returning false lets the WebView handle the event as usual;
     * returning true consumes it, and the WebView then sees it only if it is replayed through
     * onTouchEvent.
     */
    private boolean routePortalTouch(WebView webView, MotionEvent event) {
        BrowserLiveRequest request = liveRequest;
        PixelBounds bounds = pixelBounds;
        TextureView texture = textureView;
        // Until the service confirms the attach, every touch falls through to the WebView.
        if (request == null || !liveAttached || bounds == null || texture == null) return false;

        int action = event.getActionMasked();
        // Every down starts a new gesture: whatever state the route was in, leftover buffered
        // events are recycled and the route is reset.
        if (action == MotionEvent.ACTION_DOWN) {
            clearPendingTouchEvents();
            touchRoute = TOUCH_ROUTE_IDLE;
            // The hit test uses the WebView-relative left and top, matching the coordinates a
            // listener on that view receives; right and bottom edges are exclusive. Example: with
            // left 0 and width 570, x 569.9 is inside but 570 is not.
            boolean inside = event.getX() >= bounds.left &&
                event.getY() >= bounds.top &&
                event.getX() < bounds.left + bounds.width &&
                event.getY() < bounds.top + bounds.height;
            // A down outside the surface also closes the keyboard proxy, and because the route
            // stays IDLE the rest of that gesture goes to the WebView.
            if (!inside) {
                dismissInputProxy();
                return false;
            }
            touchRoute = TOUCH_ROUTE_PENDING;
            // Wraps from Integer.MAX_VALUE to 1, so ids stay positive and never return to the
            // initial 0.
            touchGestureId = touchGestureId == Integer.MAX_VALUE ? 1 : touchGestureId + 1;
            cacheTouchEvent(event);
            emitLiveViewHitTest(webView, event, touchGestureId);
            // Captured so the delayed check cancels only this gesture and not a newer one started
            // in the meantime.
            int gestureId = touchGestureId;
            // If no routing decision arrives in time, drop the buffered gesture.
            mainHandler.postDelayed(
                () -> {
                    if (touchRoute == TOUCH_ROUTE_PENDING && touchGestureId == gestureId) {
                        cancelPendingTouchRoute();
                    }
                },
                TOUCH_DECISION_TIMEOUT_MS
            );
            return true;
        }

        if (touchRoute == TOUCH_ROUTE_PENDING) {
            // Overflow drops the whole buffered gesture. If this event ends it, the route returns
            // to IDLE; otherwise CANCELLED swallows the remaining events.
            if (pendingTouchEvents.size() >= MAX_PENDING_TOUCH_EVENTS) {
                cancelPendingTouchRoute();
                if (AgentBrowserSupport.isGestureEnd(Companion, event)) touchRoute = TOUCH_ROUTE_IDLE;
                return true;
            }
            cacheTouchEvent(event);
            return true;
        }

        if (touchRoute == TOUCH_ROUTE_NATIVE || touchRoute == TOUCH_ROUTE_PRISM) {
            return routeResolvedTouch(webView, event, touchRoute);
        }
        // A cancelled gesture is consumed up to its end, so neither side sees a partial gesture.
        if (touchRoute == TOUCH_ROUTE_CANCELLED) {
            if (AgentBrowserSupport.isGestureEnd(Companion, event)) touchRoute = TOUCH_ROUTE_IDLE;
            return true;
        }
        // Reached in IDLE after a down outside the surface, so the WebView handles the event.
        return false;
    }

    /**
     * Stores a copy because the framework may recycle the original after dispatch;
     * pendingTouchEvents owns the copy.
     */
    private void cacheTouchEvent(MotionEvent event) {
        pendingTouchEvents.addLast(MotionEvent.obtain(event));
    }

    /**
     * Forwards one live event along an already decided route and returns to IDLE when the gesture
     * ends.
     */
    private boolean routeResolvedTouch(
        WebView webView,
        MotionEvent event,
        int route
    ) {
        if (route == TOUCH_ROUTE_PRISM && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dismissInputProxy();
        }
        if (route == TOUCH_ROUTE_NATIVE) {
            sendTouchToBrowser(event);
        } else {
            // onTouchEvent is called directly rather than dispatchTouchEvent, so the WebView's
            // touch listener does not run again for this event.
            webView.onTouchEvent(event);
        }
        if (AgentBrowserSupport.isGestureEnd(Companion, event)) touchRoute = TOUCH_ROUTE_IDLE;
        return true;
    }

    /**
     * If the buffer already holds the gesture's end, the route goes straight to IDLE; otherwise
     * CANCELLED consumes the remaining events. An empty buffer counts as unfinished.
     */
    private void cancelPendingTouchRoute() {
        MotionEvent lastEvent = pendingTouchEvents.peekLast();
        boolean gestureFinished = lastEvent != null && AgentBrowserSupport.isGestureEnd(Companion, lastEvent);
        touchRoute = gestureFinished ? TOUCH_ROUTE_IDLE : TOUCH_ROUTE_CANCELLED;
        clearPendingTouchEvents();
    }

    /**
     * Replays every buffered event in order along the chosen route and recycles each one even if
     * delivery throws. If the last replayed event ended the gesture, the route returns to IDLE;
     * otherwise later events follow the route live.
     */
    private void resolvePendingTouchRoute(int route) {
        // Ignores a decision once a timeout, an overflow or a new gesture has changed the state.
        if (touchRoute != TOUCH_ROUTE_PENDING) return;
        touchRoute = route;
        if (route == TOUCH_ROUTE_PRISM) {
            dismissInputProxy();
        }
        WebView webView = getBridge().k;
        boolean gestureFinished = false;
        while (!pendingTouchEvents.isEmpty()) {
            MotionEvent event = pendingTouchEvents.removeFirst();
            try {
                gestureFinished = AgentBrowserSupport.isGestureEnd(Companion, event);
                if (route == TOUCH_ROUTE_NATIVE) {
                    sendTouchToBrowser(event);
                } else {
                    webView.onTouchEvent(event);
                }
            } finally {
                event.recycle();
            }
        }
        if (gestureFinished) touchRoute = TOUCH_ROUTE_IDLE;
    }

    private void clearPendingTouchEvents() {
        while (!pendingTouchEvents.isEmpty()) pendingTouchEvents.removeFirst().recycle();
    }

    /**
     * Reports the touch in the viewport's CSS units. The WebView's pixel size divided by the
     * viewport size gives pixels per CSS unit, and each raw coordinate is divided by that.
     * Example: a 1080-pixel-wide WebView with viewportWidth 360 gives 3, so x 540 becomes 180.
     */
    private void emitLiveViewHitTest(WebView webView, MotionEvent event, int gestureId) {
        BrowserLiveRequest request = liveRequest;
        if (request == null) return;
        double cssWidth = webView.getWidth() / request.bounds.viewportWidth;
        double cssHeight = webView.getHeight() / request.bounds.viewportHeight;
        w30 hit = new w30();
        hit.h("sessionId", request.sessionId);
        hit.d(gestureId, "gestureId");
        hit.f("x", event.getX() / cssWidth);
        hit.f("y", event.getY() / cssHeight);
        notifyListeners(EVENT_LIVE_VIEW_HIT_TEST, hit);
    }

    private void emitLiveViewState(w30 state) {
        notifyListeners(EVENT_LIVE_VIEW_STATE, state);
    }

    /**
     * Sends a copy shifted so the surface's top-left corner becomes (0, 0); the caller's event is
     * left unchanged, and the copy is recycled after sending. Returns false when the request,
     * bounds or messenger is missing.
     */
    private boolean sendTouchToBrowser(MotionEvent event) {
        BrowserLiveRequest request = liveRequest;
        PixelBounds bounds = pixelBounds;
        Messenger messenger = serviceMessenger;
        if (request == null || bounds == null || messenger == null) return false;
        MotionEvent local = MotionEvent.obtain(event);
        local.offsetLocation(-bounds.left, -bounds.top);
        Bundle data = AgentBrowserSupport.sessionBundle(Companion, request.sessionId);
        data.putParcelable("touchEvent", local);
        boolean sent = sendServiceMessage(5, data);
        local.recycle();
        return sent;
    }

    /**
     * Handles every reply from the service on the main looper. Replies with no session id, or for
     * another session, are dropped; it always returns true, which marks the message as handled.
     */
    private boolean handleServiceMessage(Message message) {
        Bundle data = message.getData();
        String sessionId = data.getString("sessionId");
        BrowserLiveRequest request = liveRequest;
        if (!(request != null && sessionId != null && sessionId.equals(request.sessionId))) return true;
        if (message.what == 106) {
            applyInputProxyState(data);
            return true;
        }
        // An attach is accepted only while the local texture and Surface still exist; otherwise
        // the whole live view fails.
        if (message.what == AgentBrowserService.MSG_ATTACHED) {
            if (textureView == null || textureSurface == null) {
                failLiveView("Android did not attach the live browser surface.");
                return true;
            }
            liveAttached = true;
            w30 state = AgentBrowserSupport.stateFromBundle(Companion, data);
            emitLiveViewState(state);
            // The open call is cleared before it gets its result, so it is used only once.
            td0 pending = pendingOpenCall;
            pendingOpenCall = null;
            if (pending != null) {
                w30 result = new w30();
                result.i("opened", true);
                result.g("state", state);
                pending.j(result);
            }
        } else if (message.what == 102) {
            emitLiveViewState(AgentBrowserSupport.stateFromBundle(Companion, data));
        } else if (message.what == AgentBrowserService.MSG_COMMAND_COMPLETED) {
            String requestId = data.getString("requestId");
            td0 pending = pendingCommandCalls.remove(requestId);
            w30 state = AgentBrowserSupport.stateFromBundle(Companion, data);
            emitLiveViewState(state);
            if (pending != null) {
                w30 result = new w30();
                result.g("state", state);
                pending.j(result);
            }
        } else if (message.what == AgentBrowserService.MSG_ERROR) {
            String requestId = data.getString("requestId");
            String error = data.getString("error", "Android Agent Browser failed.");
            // An error tied to a waiting command fails just that command; any other error ends the
            // live view.
            td0 pending = requestId == null ? null : pendingCommandCalls.remove(requestId);
            if (pending != null) {
                pending.h(error, null, null, null);
            } else {
                failLiveView(error);
            }
        } else if (message.what == AgentBrowserService.MSG_CLOSED) {
            failLiveView("Android Agent Browser stopped.");
        } else {
            failLiveView("Android Agent Browser returned an unknown view response.");
        }
        return true;
    }

    /**
     * Sends the attach once every piece exists: a started host, a request, a messenger, a texture,
     * a valid Surface marked ready, and pixel bounds. If a piece is missing it returns silently,
     * so it must be called again when that piece arrives; attachSent prevents a second attach.
     */
    public void tryAttachLiveView() {
        if (!hostStarted || attachSent || liveRequest == null || serviceMessenger == null || textureView == null) return;
        Surface surface = textureSurface;
        if (surface == null || !surface.isValid() || !surfaceReady || pixelBounds == null) return;
        Bundle data = AgentBrowserSupport.sessionBundle(Companion, liveRequest.sessionId);
        data.putParcelable("surface", textureSurface);
        data.putInt("width", pixelBounds.width);
        data.putInt("height", pixelBounds.height);
        // A failed send ends the live view. A successful send only makes the request; liveAttached
        // waits for the attached reply.
        attachSent = sendServiceMessage(1, data);
        if (!attachSent) {
            failLiveView("Android Agent Browser disconnected.");
        }
    }

    /**
     * Tells the service the new pixel size once an attach has been sent; a failed send ends the
     * live view.
     */
    public void sendResizeLiveView() {
        BrowserLiveRequest request = liveRequest;
        PixelBounds bounds = pixelBounds;
        if (request == null || bounds == null || !attachSent || serviceMessenger == null) return;
        Bundle data = AgentBrowserSupport.sessionBundle(Companion, request.sessionId);
        data.putInt("width", bounds.width);
        data.putInt("height", bounds.height);
        if (!sendServiceMessage(2, data)) {
            failLiveView("Android Agent Browser disconnected.");
        }
    }

    /**
     * Returns false without sending when either messenger is missing or the remote side throws
     * RemoteException; replyTo lets the service answer through clientMessenger.
     */
    private boolean sendServiceMessage(int type, Bundle data) {
        Messenger target = serviceMessenger;
        Messenger client = clientMessenger;
        if (target == null || client == null) return false;
        Message message = Message.obtain(null, type);
        message.setData(data);
        message.replyTo = client;
        try {
            target.send(message);
            return true;
        } catch (RemoteException error) {
            return false;
        }
    }

    /**
     * Points the keyboard at a proxy view for the remote input field. A missing editorInfo or
     * binder, or any exception, closes the proxy instead.
     */
    private void applyInputProxyState(Bundle data) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        try {
            EditorInfo editorInfo = data.getParcelable("editorInfo");
            IBinder inputConnection = data.getBinder("inputConnection");
            if (editorInfo == null || inputConnection == null) {
                dismissInputProxy();
                return;
            }
            InputProxyView proxy = ensureInputProxy();
            ProxyInputConnection connection = proxy.connection;
            // The previous connection object is marked inactive before the new editor data
            // replaces it.
            if (connection != null) connection.active = false;
            proxy.editorInfo = editorInfo;
            proxy.inputConnection = inputConnection;
            proxy.requestFocus();
            InputMethodManager inputMethodManager =
                (InputMethodManager) proxy.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // restartInput makes the input method request a fresh connection from the proxy
                // using the new editorInfo.
                inputMethodManager.restartInput(proxy);
                // Show the keyboard once the restarted connection is still the current one.
                proxy.post(() -> {
                    if (proxy.inputConnection == inputConnection) {
                        inputMethodManager.showSoftInput(proxy, 0);
                    }
                });
            }
        } catch (Exception error) {
            dismissInputProxy();
        }
    }

    /**
     * Reuses the existing proxy, or adds a new 1 by 1 view to the content view at the surface's
     * top-left corner (at the content's corner when there are no bounds).
     */
    private InputProxyView ensureInputProxy() {
        InputProxyView existing = inputProxy;
        if (existing != null) return existing;
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            Failures.stateError("Beacon cannot open the Android keyboard.");
            return null;
        }
        InputProxyView proxy = new InputProxyView(activity);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(1, 1);
        PixelBounds bounds = pixelBounds;
        if (bounds != null) {
            layout.leftMargin = bounds.x;
            layout.topMargin = bounds.y;
        }
        AgentBrowserSupport.contentView(Companion, activity).addView(proxy, layout);
        inputProxy = proxy;
        return proxy;
    }

    /**
     * Clears the field first. On Android 11 and newer it then drops the editor data, deactivates
     * the connection, hides the keyboard, stops the proxy's input thread and removes the view, and
     * when attached it sends the service message type 6.
     */
    private void dismissInputProxy() {
        InputProxyView proxy = inputProxy;
        inputProxy = null;
        if (proxy == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        proxy.inputConnection = null;
        proxy.editorInfo = null;
        ProxyInputConnection connection = proxy.connection;
        if (connection != null) connection.active = false;
        proxy.connection = null;
        InputMethodManager inputMethodManager =
            (InputMethodManager) proxy.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(proxy.getWindowToken(), 0);
        }
        proxy.clearFocus();
        proxy.inputThread.quitSafely();
        ViewParent parent = proxy.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(proxy);
        if (liveAttached && liveRequest != null) {
            sendServiceMessage(
                6,
                AgentBrowserSupport.sessionBundle(Companion, liveRequest.sessionId)
            );
        }
    }

    /**
     * Sends the detach only if an attach was sent, then clears both attach flags; it must run
     * while the messenger is still set.
     */
    public void detachRemoteLiveView() {
        BrowserLiveRequest request = liveRequest;
        if (request != null && attachSent) {
            sendServiceMessage(
                3,
                AgentBrowserSupport.sessionBundle(Companion, request.sessionId)
            );
            attachSent = false;
            liveAttached = false;
        }
    }

    /**
     * closeRemote decides whether the service is told to detach; clearRequest decides whether the
     * session is forgotten and waiting calls are failed. Unbinding comes last because it nulls
     * serviceMessenger, after which any send would fail.
     */
    private void releaseLiveView(boolean closeRemote, boolean clearRequest) {
        if (closeRemote) detachRemoteLiveView();
        else {
            attachSent = false;
            liveAttached = false;
        }
        surfaceReady = false;
        touchRoute = TOUCH_ROUTE_IDLE;
        clearPendingTouchEvents();
        dismissInputProxy();
        WebView webView = getBridge().k;
        webView.setOnTouchListener(null);
        webView.setBackgroundColor(Color.TRANSPARENT);
        TextureView texture = textureView;
        textureView = null;
        Surface surface = textureSurface;
        textureSurface = null;
        pixelBounds = null;
        // The local Surface is released only after the detach message above has been sent.
        if (surface != null) surface.release();
        if (texture != null && texture.getParent() instanceof ViewGroup) {
            ((ViewGroup) texture.getParent()).removeView(texture);
        }
        // With clearRequest false, liveRequest survives, which is what lets handleOnStart rebuild
        // after a stop.
        if (clearRequest) {
            liveRequest = null;
            td0 pending = pendingOpenCall;
            pendingOpenCall = null;
            if (pending != null) pending.h("The live Android browser was closed.", null, null, null);
            rejectPendingCommands("The live Android browser was closed.");
        }
        disconnectBrowserService();
    }

    /**
     * Ends the live view after an error. A null or blank message becomes a default, which is saved
     * as the last error, passed to the waiting open and command calls, and emitted as
     * liveViewError with the session id when known. The release that follows sends no detach and
     * clears the request.
     */
    public void failLiveView(String error) {
        String message = error != null && AgentBrowserSupport.trimToNull(Companion, error) != null
            ? error
            : "Android Agent Browser failed.";
        preferences().edit().putString(KEY_LAST_ERROR, message).apply();
        td0 pending = pendingOpenCall;
        pendingOpenCall = null;
        if (pending != null) pending.h(message, null, null, null);
        rejectPendingCommands(message);
        w30 state = new w30();
        if (liveRequest != null) state.h("sessionId", liveRequest.sessionId);
        state.h("error", message);
        notifyListeners(EVENT_LIVE_VIEW_ERROR, state);
        releaseLiveView(false, true);
    }

    /**
     * Passes the same message to every waiting command, then empties the map.
     */
    private void rejectPendingCommands(String error) {
        for (td0 call : pendingCommandCalls.values()) call.h(error, null, null, null);
        pendingCommandCalls.clear();
    }

    /**
     * Posts the device id and name as JSON, with session cookies, and returns the control URL and
     * ticket. Trailing slashes are removed and /api is added only when missing, so a base ending
     * in /api// gives /api/android-browser/device-ticket, and a bare origin gets the same path
     * appended.
     */
    private DeviceTicket requestTicket(String baseUrl, String deviceId, String deviceName)
        throws IOException, JSONException {
        String normalizedApiUrl = baseUrl.replaceAll("/+$", "");
        String endpoint = normalizedApiUrl.endsWith("/api")
            ? normalizedApiUrl + "/android-browser/device-ticket"
            : normalizedApiUrl + "/api/android-browser/device-ticket";
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply takes the non-2xx branch and becomes an
            // error.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            SessionCookies.attach(connection, endpoint);
            JSONObject payload = new JSONObject();
            payload.put("deviceId", deviceId);
            payload.put("deviceName", deviceName);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // Non-2xx replies are read from the error stream, so the thrown message includes the
            // server's body.
            java.io.InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
            String body = AgentBrowserSupport.readResponse(Companion, stream);
            if (status < 200 || status >= 300) throw new IllegalStateException("HTTP " + status + ": " + body);
            JSONObject response = new JSONObject(body);
            String controlUrl = AppOrigins.normalizeUrl(response.optString("controlUrl", ""));
            String ticket = AgentBrowserSupport.trimToNull(Companion, response.optString("ticket", ""));
            // Both fields are required; if either comes back null, the response is rejected.
            if (controlUrl == null || ticket == null) {
                throw new IllegalStateException("Agent Browser ticket response is incomplete.");
            }
            return new DeviceTicket(controlUrl, ticket);
        } finally {
            // The connection is closed whether the request succeeds or throws.
            connection.disconnect();
        }
    }

    /**
     * Returns a trimmed session id of 1 to 160 characters; otherwise it calls h on the call and
     * returns null.
     */
    private String requiredSessionId(td0 call) {
        String sessionId = AgentBrowserSupport.trimToNull(Companion, call.g("sessionId", null));
        if (sessionId == null || sessionId.length() > 160) {
            call.h("Android browser session is invalid.", null, null, null);
            return null;
        }
        return sessionId;
    }

    /**
     * All six numbers must be present and finite, sizes positive, and no magnitude above 100000.
     * left and top may be negative because resolvePixelBounds clips them. On failure it calls h on
     * the call and returns null.
     */
    private LiveViewBounds requiredBounds(td0 call) {
        Double left = call.d("left");
        Double top = call.d("top");
        Double width = call.d("width");
        Double height = call.d("height");
        Double viewportWidth = call.d("viewportWidth");
        Double viewportHeight = call.d("viewportHeight");
        AgentBrowserSupport helpers = Companion;
        if (
            left == null || top == null || width == null || height == null ||
            viewportWidth == null || viewportHeight == null || !AgentBrowserSupport.isFinite(helpers, left) ||
            !AgentBrowserSupport.isFinite(helpers, top) || !AgentBrowserSupport.isFinite(helpers, width) ||
            !AgentBrowserSupport.isFinite(helpers, height) || !AgentBrowserSupport.isFinite(helpers, viewportWidth) ||
            !AgentBrowserSupport.isFinite(helpers, viewportHeight) || width <= 0 || height <= 0 ||
            viewportWidth <= 0 || viewportHeight <= 0 || Math.abs(left) > 100_000 ||
            Math.abs(top) > 100_000 || width > 100_000 || height > 100_000 ||
            viewportWidth > 100_000 || viewportHeight > 100_000
        ) {
            call.h("Android browser surface bounds are invalid.", null, null, null);
            return null;
        }
        return new LiveViewBounds(
            left, top, width, height,
   viewportWidth, viewportHeight
        );
    }

    /**
     * Clips the CSS rectangle to the viewport, scales each axis by WebView pixels per viewport
     * unit, and offsets it by the WebView's position in the content view. Example: a 360 by 640
     * viewport on a 1080 by 1920 WebView, with bounds left -10, top 100, width 200, height 300,
     * clips to 0..190 by 100..400 and gives 570 by 900 pixels at WebView offset (0, 300).
     */
    private PixelBounds resolvePixelBounds(Activity activity, LiveViewBounds bounds) {
        View webView = getBridge().k;
        View content = AgentBrowserSupport.contentView(Companion, activity);
        // Before layout the views have zero size, so no scale can be computed.
        if (webView.getWidth() < 1 || webView.getHeight() < 1 || content.getWidth() < 1 || content.getHeight() < 1) {
            Failures.stateError("Beacon has not laid out the Browser window yet.");
            return null;
        }
        double left = Math.max(0.0, bounds.left);
        double top = Math.max(0.0, bounds.top);
        double right = Math.min(
            bounds.viewportWidth,
            bounds.left + bounds.width
        );
        double bottom = Math.min(
            bounds.viewportHeight,
            bounds.top + bounds.height
        );
        // A rectangle entirely outside the viewport clips to zero or negative size.
        if (right <= left || bottom <= top) {
            Failures.argumentError("The Browser window is outside Beacon's viewport.");
            return null;
        }
        double scaleX = webView.getWidth() / bounds.viewportWidth;
        double scaleY = webView.getHeight() / bounds.viewportHeight;
        // Sizes are rounded and kept at least 1 pixel.
        int width = Math.max(1, (int) Math.round((right - left) * scaleX));
        int height = Math.max(1, (int) Math.round((bottom - top) * scaleY));
        if (width > MAX_SURFACE_PIXELS || height > MAX_SURFACE_PIXELS) {
            Failures.argumentError("Android live browser surface is too large.");
            return null;
        }
        // Window positions give the WebView's offset inside the content view; texture margins are
        // relative to the content view, while touch coordinates are relative to the WebView.
        int[] webLocation = new int[2];
        int[] contentLocation = new int[2];
        webView.getLocationInWindow(webLocation);
        content.getLocationInWindow(contentLocation);
        return new PixelBounds(
            webLocation[0] - contentLocation[0] + (int) Math.round(left * scaleX),
            webLocation[1] - contentLocation[1] + (int) Math.round(top * scaleY),
            (int) Math.round(left * scaleX),
            (int) Math.round(top * scaleY),
            width,
       height
        );
    }

    /**
     * Builds the status object; running is checked against ActivityManager on every call.
     */
    private w30 status() {
        w30 status = new w30();
        status.i("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
        status.h("platform", "android");
        status.h("deviceId", preferences().getString(KEY_DEVICE_ID, null));
        status.h("deviceName", Build.MODEL);
        status.i("running", isBrowserServiceRunning());
        status.h("lastError", preferences().getString(KEY_LAST_ERROR, null));
        return status;
    }

    /**
     * Forces running to false because the stop intent is handled asynchronously and the service
     * may still be listed.
     */
    private w30 stoppedStatus() {
        w30 status = status();
        status.i("running", false);
        return status;
    }

    /**
     * Looks for AgentBrowserService by class name among at most 100 entries from
     * getRunningServices.
     */
    private boolean isBrowserServiceRunning() {
        ActivityManager manager = (ActivityManager) getContext()
            .getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        String serviceName = AgentBrowserService.class.getName();
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
            100
        )) {
            if (serviceName.equals(service.service.getClassName())) return true;
        }
        return false;
    }

    /**
     * Returns the stored id. On first use it creates one from android-browser- followed by the 32
     * hex digits of a random UUID without dashes, and stores it.
     */
    private String ensureDeviceId() {
        String existing = AgentBrowserSupport.trimToNull(Companion, preferences().getString(KEY_DEVICE_ID, null));
        if (existing != null) return existing;
        String deviceId = "android-browser-"
            + UUID.randomUUID().toString().replace("-", "");
        preferences().edit().putString(KEY_DEVICE_ID, deviceId).apply();
        return deviceId;
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
