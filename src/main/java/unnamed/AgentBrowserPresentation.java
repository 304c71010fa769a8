/*
 * Shows a set of WebView tabs on a secondary display and lets one attached client session drive
 * them, while a WebSocket control channel returns command results. onCreate builds the HTTP client
 * and container, reads the control URL and ticket from the launch intent (or starts a debug
 * bootstrap fetch, or schedules the service stop), then creates and selects the first tab, loads
 * it and opens the socket. createTab, selectTab and closeTab keep four tab collections in step.
 * attach, detach and requireAttached gate access on sessionId, and selectTab, cancelPending and
 * publishState push keyboard and page state to the attached listener.
 */
package unnamed;

import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solvenia.app.AgentBrowserService;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONObject;

public final class AgentBrowserPresentation extends Presentation {
    /** The class-wide lock that keeps WebViewSetup.initialize to one run across instances. */
    public static final StringUtil initLock = new StringUtil(10);
    /**
     * Set once, under initLock, after WebViewSetup.initialize has run; static, so it is shared by
     * every instance in the process.
     */
    public static boolean sInitialized;
    public final StopServiceTask stopServiceTask;
    public final Intent launchIntent;
    /**
     * Used with widthDp: only when both are non-null do new tabs get a fixed size; otherwise they
     * fill the container.
     */
    public Integer heightDp;
    /**
     * Handler on the main looper; it runs the delayed service stop and is given to
     * BrowserCommands.
     */
    public final Handler mainHandler;
    /**
     * Cached thread pool; here it runs the debug bootstrap fetch off the main thread.
     */
    public final ExecutorService executor;
    public Integer widthDp;
    public final Context context;
    /**
     * Normalized key of the session that owns the browser; null while no session holds it.
     */
    public String sessionId;
    public String controlUrl;
    public String deviceTicket;
    /**
     * Stays null until connectControl runs with both a URL and a ticket; sendCommandResult reads
     * it once into a local.
     */
    public volatile WebSocket webSocket;
    public OkHttpClient httpClient;
    /**
     * Maps a "tab-" id to its view in creation order; idByTab is the reverse map, keyed by object
     * identity.
     */
    public final LinkedHashMap<String, WebView> tabsById;
    public final IdentityHashMap<WebView, String> idByTab;
    /**
     * Open tabs in creation order; the 32-tab cap in createTab counts this list.
     */
    public final ArrayList<WebView> tabs;
    /**
     * Selection history with the most recent tab last; selectTab moves a tab to the end and
     * closeTab removes it.
     */
    public final ArrayList<WebView> recentTabs;
    public FrameLayout container;
    public BrowserCommands uiCommandRunner;
    public final TabController tabController;
    public ControlListener controlListener;
    /**
     * Starts at 1 and only grows, so an id from a closed tab is never handed out again.
     */
    public int nextTabId;
    public WebView activeView;
    public InputConnectionBinder activeInput;
    /**
     * Incremented by postVisualState to make each new request id, and by cancelPending.
     */
    public int callbackCounter;
    public boolean closed;
    /**
     * When true, attach and requireAttached report errors, while connectControl, detach,
     * publishState and postVisualState do nothing.
     */
    public boolean surfaceInvalid;

    /**
     * The launch intent is copied, so onCreate reads the extras as they were at construction.
     */
    public AgentBrowserPresentation(AgentBrowserService service, Display display, Intent intent, StopServiceTask stopServiceTask) {
        super(service, display);
        this.stopServiceTask = stopServiceTask;
        this.mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newCachedThreadPool();
        tabsById = new LinkedHashMap<>();
        idByTab = new IdentityHashMap<>();
        tabs = new ArrayList<>();
        recentTabs = new ArrayList<>();
        tabController = new TabController(2, this);
        nextTabId = 1;
        context = getContext();
        launchIntent = new Intent(intent);
    }

    /**
     * Selects the newest tab in recentTabs that is still open, else the last-created tab; with no
     * tabs it does nothing. E.g. recentTabs [A, B] and tabs [A, B, D] selects B.
     */
    public static final void focusMostRecentTab(AgentBrowserPresentation browser) {
        ArrayList<WebView> tabs = browser.tabs;
        ArrayList<WebView> recentTabs = browser.recentTabs;
        for (int index = recentTabs.size() - 1; index >= 0; index--) {
            WebView view = recentTabs.get(index);
            if (tabs.contains(view)) {
                browser.selectTab(view);
                return;
            }
        }

        if (!tabs.isEmpty()) {
            browser.selectTab(tabs.get(tabs.size() - 1));
        }
    }

    public static void logStatus(String message) {
        Log.i("AgentBrowser", message);
    }

    /**
     * Returns the selected tab; without one it reports a state error through Failures.stateError
     * and otherwise yields null.
     */
    public final WebView getActiveTab() {
        WebView view = this.activeView;
        if (view != null) {
            return view;
        }
        Failures.stateError("Android browser has no active tab.");
        return null;
    }

    /**
     * Only one session may hold the browser. The key must normalize to a non-null value of at most
     * 160 characters. While a client holds control, a second attach fails even with the same key.
     */
    public final void attach(String sessionKey, ControlListener listener) {
        if (!surfaceInvalid) {
            if (this.controlListener == null) {
                String key = StringUtil.normalize(sessionKey);
                // A null key, or one over 160 characters, gets the same "already open" error as a
                // session that is already held.
                if (key != null && key.length() <= 160) {
                    String current = this.sessionId;
                    // With no stored sessionId, any valid key is accepted; a stored one must equal
                    // the new key.
                    if (current == null || current.equals(key)) {
                        this.sessionId = key;
                        logStatus("User control \u2014 Browser is open in Prism");
                        this.controlListener = listener;
                        return;
                    }
                }
            }
            Failures.stateError("Agent Browser is already open in another Prism view.");
            return;
        }
        Failures.stateError("Android live browser surface is invalid.");
    }

    /**
     * Opens the control WebSocket with the device ticket as a bearer token. It uses httpClient, so
     * it has to run after onCreate builds it, and it does nothing without both a URL and a ticket.
     */
    public final void connectControl() {
        if (!this.surfaceInvalid && this.controlUrl != null && this.deviceTicket != null) {
            Request request = new Request.Builder()
                    .url(this.controlUrl)
                    .header("Authorization", "Bearer " + this.deviceTicket)
                    .build();
            this.webSocket = this.httpClient.newWebSocket(request, new ControlSocketListener(this));
        }
    }

    /**
     * Builds a hidden WebView, adds it to the container and registers it under the next id;
     * selecting it is left to the caller. At 32 open tabs it reports a state error instead.
     */
    public final WebView createTab() {
        WebView view;
        if (tabs.size() >= 32) {
            Failures.stateError("Android Agent Browser supports at most 32 tabs.");
            view = null;
        } else {
            view = new WebView(context);
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // With multiple windows on and automatic opening allowed, a page's requests for new
            // windows go to the WebChromeClient's onCreateWindow.
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setMediaPlaybackRequiresUserGesture(true);
            SettingsHelper.apply(settings);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(view, true);
            view.setWebViewClient(new TabWebViewClient(this));
            view.setWebChromeClient(new TabChromeClient(this));
            view.setDownloadListener(new TabDownloadListener(this));
            // Starts GONE, so the only tab that shows is the one selectTab makes VISIBLE.
            view.setVisibility(View.GONE);
            // Needs the container that onCreate creates.
            container.addView(view, tabLayoutParams());
            tabs.add(view);
            // The post-increment means the first tab takes number 1 and the counter moves on to 2.
            String id = TextUtil.prefixed(nextTabId++, "tab-");
            this.tabsById.put(id, view);
            this.idByTab.put(view, id);
        }

        return view;
    }

    /**
     * Checks the key, then builds a seven-field snapshot of the active tab: url capped at 4096 and
     * title at 256 characters by StringUtil.truncate, the back and forward flags, a loading flag
     * and the tab list from tabController.
     */
    public final JSONObject describeState(String sessionKey) {
        requireAttached(sessionKey);
        WebView view = getActiveTab();
        String currentSession = this.sessionId;
        String url = StringUtil.truncate(4096, view.getUrl());
        String title = StringUtil.truncate(256, view.getTitle());
        Boolean canGoBack = view.canGoBack();
        Boolean canGoForward = view.canGoForward();
        int progress = view.getProgress();
        int index = 0;
        // loading is true while progress is below 100; e.g. progress 60 gives true and 100 gives
        // false.
        Object[] pairs = {"sessionId", currentSession, "url", url, "title", title, "canGoBack", canGoBack,
                "canGoForward", canGoForward, "loading", progress < 100, "tabs", tabController.tabsJson()};
        JSONObject state = new JSONObject();
        // 14 is the length of pairs: seven key/value pairs walked two at a time.
        while (index < 14) {
            try {
                state.put(String.valueOf(pairs[index]), pairs[index + 1]);
                index += 2;
            } catch (Exception e) {
                // Any failure in put comes out as an IllegalStateException carrying this message.
                throw new IllegalStateException("Could not encode Android browser data.", e);
            }
        }
        return state;
    }

    /**
     * Removes the tab from every collection and from the container, then blanks and destroys it.
     * If it was active, activeView becomes null and no other tab is selected here. The view must
     * not be used after this call.
     */
    public final void closeTab(WebView tab) {
        if (this.activeView == tab) {
            this.activeView = null;
        }

        this.tabs.remove(tab);
        this.recentTabs.remove(tab);
        String id = this.idByTab.remove(tab);
        if (id != null) {
            this.tabsById.remove(id);
        }

        container.removeView(tab);
        tab.stopLoading();
        tab.loadUrl("about:blank");
        tab.clearHistory();
        tab.removeAllViews();
        tab.destroy();
    }

    /**
     * Acts only for the attached session while a client holds control. Any other key is ignored.
     */
    public final void detach(String sessionKey) {
        if (!surfaceInvalid && controlListener != null) {
            String current = this.sessionId;
            if (current != null && current.equals(StringUtil.normalize(sessionKey))) {
                // Runs while the listener is still set, so the listener gets the keyboard-closed
                // notice before it is dropped.
                cancelPending();
                controlListener = null;
                String attached = this.sessionId;
                if (attached != null && attached.equals(StringUtil.normalize(sessionKey))) {
                    this.sessionId = null;
                    logStatus("Ready \u2014 controller running on this phone");
                }
            }
        }
    }

    /**
     * Bumping callbackCounter makes every visual-state id issued earlier differ from the current
     * value. The control listener is told the keyboard closed but stays set; callers clear it.
     */
    public final void cancelPending() {
        callbackCounter++;
        InputConnectionBinder binder = this.activeInput;
        if (binder != null) {
            binder.active = false;
        }
        this.activeInput = null;
        ControlListener listener = this.controlListener;
        if (listener != null) {
            listener.sendKeyboardState(null, null);
        }
    }

    /**
     * State goes out only when the listener's session is the service's active one. A failed send
     * disconnects the service, and runtime failures while building the state are dropped.
     */
    public final void publishState() {
        ControlListener listener = this.controlListener;
        // Needs a listener, an active tab and a valid surface; if any is missing, nothing is sent.
        if (listener != null && activeView != null && !surfaceInvalid) {
            try {
                JSONObject state = describeState(sessionId);
                String sessionKey = listener.sessionKey;
                AgentBrowserService service = listener.service;
                // The listener's own key must match the service's current session; on a mismatch
                // the update is silently dropped.
                if (sessionKey.equals(service.sessionId)) {
                    Bundle bundle = BrowserUtils.newSessionBundle(sessionKey);
                    // The state travels to the client messenger as a JSON string under "state".
                    bundle.putString("state", state.toString());
                    if (!AgentBrowserService.sendMessage(service.clientMessenger, 102, bundle)) {
                        service.detachClient(true);
                    }
                }
            } catch (RuntimeException e) {
            }
        }
    }

    /**
     * Passes only while the surface is valid and the normalized key equals sessionId; otherwise it
     * reports the not-attached error.
     */
    public final void requireAttached(String sessionKey) {
        if (!surfaceInvalid) {
            String current = this.sessionId;
            if (current != null && current.equals(StringUtil.normalize(sessionKey))) {
                return;
            }
        }
        Failures.stateError("The live Android browser is not attached.");
    }

    /**
     * Each call takes a fresh id (e.g. counter 7 gives request 8) and passes it with the tab to
     * the callback. Any later postVisualState or cancelPending moves the counter past that id.
     */
    public final void postVisualState() {
        WebView view = this.activeView;
        if (view != null && this.controlListener != null && !this.surfaceInvalid) {
            int requestId = this.callbackCounter + 1;
            this.callbackCounter = requestId;
            view.postVisualStateCallback(requestId, new TabVisualStateCallback(requestId, this, view));
        }
    }

    /**
     * Wraps the result as type "command.result" with requestId and result and sends it if a socket
     * exists. With no socket the message is dropped, but the ready status is still logged.
     */
    public final void sendCommandResult(String requestId, JSONObject result) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", "command.result");
            message.put("requestId", requestId);
            message.put("result", result);
            WebSocket socket = this.webSocket;
            if (socket != null) {
                socket.send(message.toString());
            }
            logStatus("Ready \u2014 controller running on this phone");
        } catch (Exception e) {
            // Any exception while building or sending the message leads to this log line instead.
            logStatus("Could not return Android browser command result.");
        }
    }

    /**
     * Tabs not in the list are ignored. Pending keyboard work is cancelled before the switch.
     * Afterwards only the chosen tab is VISIBLE, and it moves to the end of recentTabs.
     */
    public final void selectTab(WebView tab) {
        if (!tabs.contains(tab)) {
            return;
        }
        // Runs first, so the listener gets the keyboard-closed notice before publishState reports
        // the new tab.
        cancelPending();
        Iterator<WebView> iterator = tabs.iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            view.setVisibility(view == tab ? View.VISIBLE : View.GONE);
        }
        this.activeView = tab;
        recentTabs.remove(tab);
        recentTabs.add(tab);
        // The chosen tab takes focus, then publishState reports it if a listener is attached.
        tab.requestFocus();
        publishState();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static lock and flag make WebViewSetup.initialize run at most once per process, even
        // across presentations.
        synchronized (initLock) {
            if (!sInitialized) {
                WebViewSetup.initialize();
                sInitialized = true;
            }
        }
        // Turns off remote debugging of page contents for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);
        // 20 s connect timeout, no HTTP or SSL redirects, a read timeout of 0 (meaning none) for
        // the long-lived socket, and pings every 20 s.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(20L, TimeUnit.SECONDS);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.readTimeout(0L, TimeUnit.MILLISECONDS);
        builder.pingInterval(20L, TimeUnit.SECONDS);
        httpClient = builder.build();
        container = new FrameLayout(context);
        container.setBackgroundColor(Color.WHITE);
        container.setFocusable(true);
        container.setFocusableInTouchMode(true);
        setContentView(container);
        uiCommandRunner = new BrowserCommands(this.mainHandler, tabController);
        controlUrl = StringUtil.normalize(launchIntent.getStringExtra("controlUrl"));
        deviceTicket = StringUtil.normalize(launchIntent.getStringExtra("deviceTicket"));
        // If either the URL or the ticket is missing, the fallback below runs.
        if (controlUrl == null || deviceTicket == null) {
            // Debuggable builds may fetch the control ticket from a local bootstrap endpoint.
            String bootstrapUrl = StringUtil.normalize(launchIntent.getStringExtra("debugBootstrapUrl"));
            // Only a debuggable app gets a built-in local bootstrap URL when the extra is absent.
            if (bootstrapUrl == null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                bootstrapUrl = "http://10.0.2.2:8765/lab/bootstrap";
            }
            // Outside debuggable builds the bootstrap extra is ignored and the stop path below
            // runs.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && bootstrapUrl != null) {
                Uri uri = Uri.parse(bootstrapUrl);
                String scheme = uri.getScheme();
                String hostName = uri.getHost();
                // Accepts only http or https to one of three fixed local hosts; any other URL is
                // logged and not fetched.
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)
                        || !"10.0.2.2".equals(hostName) && !"127.0.0.1".equals(hostName)
                        && !"localhost".equalsIgnoreCase(hostName)) {
                    logStatus("Invalid debug Agent Browser bootstrap URL.");
                } else {
                    // The bootstrap request runs on the executor through DispatchRunnable, off the
                    // main thread.
                    executor.execute(new DispatchRunnable(this, 4, bootstrapUrl));
                }
            } else {
                logStatus("Agent Browser ticket is missing.");
                // Without a ticket outside debuggable builds, the service stops after 1.5 seconds.
                this.mainHandler.postDelayed(stopServiceTask, 1500L);
            }
        }
        // The first tab is created even when a service stop has been scheduled.
        WebView view = createTab();
        selectTab(view);
        String initialUrl = this.launchIntent.getStringExtra("initialUrl");
        // Default start page, used when initialUrl is missing or has a scheme not allowed below.
        String url = "https://www.google.com";
        String requestedUrl = StringUtil.normalize(initialUrl);
        if (requestedUrl != null) {
            String scheme = Uri.parse(requestedUrl).getScheme();
            // Only http, https, about and data schemes pass; e.g. a file: or javascript: URL falls
            // back to the default page.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme)
                    || "data".equalsIgnoreCase(scheme)) {
                url = requestedUrl;
            }
        }
        view.loadUrl(url);
        // Runs last, once a tab exists; with no ticket yet it does nothing.
        connectControl();
    }

    /**
     * Gives a fixed size only when both dp values are set: px = round(dp × density), capped at
     * 8192 and anchored top-start. E.g. 400 dp at density 2.75 gives 1100 px.
     */
    public final FrameLayout.LayoutParams tabLayoutParams() {
        FrameLayout.LayoutParams params;
        if (this.widthDp != null && this.heightDp != null) {
            int widthPx = Math.min(8192,
                    Math.round(this.widthDp.intValue() * context.getResources().getDisplayMetrics().density));
            int heightPx = Math.min(8192,
                    Math.round(this.heightDp.intValue() * context.getResources().getDisplayMetrics().density));
            params = new FrameLayout.LayoutParams(widthPx, heightPx);
            params.gravity = Gravity.TOP | Gravity.START;
        } else {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }

        return params;
    }
}
