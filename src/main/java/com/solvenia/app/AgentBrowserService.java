/*
 * Runs a foreground service that hosts a browser presentation on a private virtual display and
 * lets one bound client view and drive it through Messenger messages. onStartCommand posts the
 * foreground notification, takes a wake lock, creates a virtual display that renders into an
 * ImageReader, and shows the presentation on it. A client attaches by sending its own Surface,
 * which replaces the ImageReader as the display target until detachClient puts the reader back.
 * Command, touch and resize messages pass through requireAttachedData, which matches them against
 * the shared clientMessenger, clientBinder and sessionId fields. The stopping flag keeps teardown
 * from running twice.
 */
package com.solvenia.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AgentBrowserPresentation;
import unnamed.AndroidUtils;
import unnamed.BrowserCommands;
import unnamed.BrowserUtils;
import unnamed.ControlListener;
import unnamed.DeathRecipient;
import unnamed.DismissListener;
import unnamed.DispatchRunnable;
import unnamed.Failures;
import unnamed.ForegroundCompat;
import unnamed.FrameListener;
import unnamed.NotificationHelper;
import unnamed.ParcelableExtras;
import unnamed.ServiceCallback;
import unnamed.StopServiceTask;
import unnamed.StringUtil;
import unnamed.TabController;
import unnamed.UrlUtils;

public final class AgentBrowserService extends Service {

    private static final String TAG = "AgentBrowserService";
    private static final String ACTION_START = "com.solvenia.app.action.START_AGENT_BROWSER";
    private static final String ACTION_STOP = "com.solvenia.app.action.STOP_AGENT_BROWSER";
    /**
     * Both the initial foreground notification and the later status updates are posted under this
     * id, so each notify call replaces the earlier text.
     */
    private static final int NOTIFICATION_ID = 7402;

    /** Messages sent to Prism. */
    static final int MSG_ATTACHED = 101;
    /**
     * MSG_ATTACHED answers handleAttach, MSG_COMMAND_COMPLETED answers handleCommand, MSG_ERROR is
     * sent by sendError and MSG_CLOSED by closeSession.
     */
    static final int MSG_COMMAND_COMPLETED = 103;
    static final int MSG_ERROR = 104;
    static final int MSG_CLOSED = 105;

    /**
     * Each of these request codes is paired with FLAG_UPDATE_CURRENT, so every buildNotification
     * call updates one existing PendingIntent rather than adding another.
     */
    private static final int LAUNCH_REQUEST = 7402;
    private static final int STOP_REQUEST = 7403;
    /**
     * Caps the error text sent to the client. For example, a 2,500-character message is cut to its
     * first 1,000 characters.
     */
    private static final int MAX_MESSAGE_CHARS = 1_000;

    /**
     * Created in onCreate. onBind hands out its binder, so every bound client talks to this one
     * Messenger and is told apart only by replyTo.
     */
    public Messenger serviceMessenger;
    /**
     * The presentation that is currently shown. closeSession sets it to null before tearing the
     * presentation down.
     */
    public AgentBrowserPresentation browserSession;

    /**
     * These four client fields are set together in attachClient and cleared together in
     * detachClient. A non-null clientMessenger means a client already owns the view, and
     * handleAttach then refuses a second one.
     */
    public Messenger clientMessenger;
    public IBinder clientBinder;
    public DeathRecipient deathRecipient;
    public String sessionId;
    /**
     * A partial wake lock without reference counting, so one release frees it however many times
     * acquire ran.
     */
    public PowerManager.WakeLock wakeLock;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    /**
     * The Surface supplied by the client. It is non-null only while a client is attached, and this
     * service releases it on detach.
     */
    public Surface surface;
    /**
     * frameThread, frameHandler, imageReader and virtualDisplay are created in
     * createVirtualDisplay and dropped in releaseDisplayResources.
     */
    public HandlerThread frameThread;
    public Handler frameHandler;
    /**
     * The size chosen at creation. detachClient uses it to restore the display after a client has
     * resized it.
     */
    public int displayWidth;
    public int displayHeight;
    public int displayDensity;
    /**
     * Set by stopService and onDestroy so that teardown runs only once. A new START action clears
     * it again.
     */
    public boolean stopping;

    /**
     * Returns false when the messenger is null or the remote side is gone. handleAttach uses a
     * false result to undo an attach whose reply could not be delivered.
     */
    public static boolean sendMessage(Messenger messenger, int message, Bundle data) {
        if (messenger == null) return false;
        // The target is null because delivery happens through the Messenger and not through a
        // local Handler.
        Message envelope = Message.obtain(null, message);
        envelope.setData(data);
        try {
            messenger.send(envelope);
            return true;
        } catch (RemoteException error) {
            Log.w(TAG, "Live browser client disconnected", error);
            return false;
        }
    }

    /**
     * Does nothing without a messenger. The requestId is added only when one is given, so a failed
     * start and a failed command can both be reported. A 40-character message is sent whole,
     * because min(1000, 40) is 40.
     */
    public static void sendError(Messenger messenger, String sessionId, String requestId, String message) {
        if (messenger == null) return;
        Bundle data = BrowserUtils.newSessionBundle(sessionId);
        if (requestId != null) data.putString("requestId", requestId);
        data.putString("error", message.substring(0, Math.min(MAX_MESSAGE_CHARS, message.length())));
        sendMessage(messenger, MSG_ERROR, data);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return serviceMessenger.getBinder();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Incoming messages run on the main looper, so they are handled in order with the
        // lifecycle callbacks and with the presentation's UI work.
        serviceMessenger = new Messenger(new Handler(Looper.getMainLooper(), new ServiceCallback(1, this)));
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Without a NotificationManager the channel is not created, but the messenger already
        // exists, so binding still works.
        if (manager == null) return;
        // The channel has to exist before startForeground posts a notification on it.
        AndroidUtils.ensureChannelApi();
        NotificationChannel channel = NotificationHelper.createChannel(
                getString(R.string.agent_browser_notification_title));
        channel.setDescription(getString(R.string.agent_browser_notification_channel_description));
        NotificationHelper.configureChannel(channel);
        manager.createNotificationChannel(channel);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, an unknown action and the STOP action all end here without starting
        // anything. STOP goes through stopService for a full teardown, while the other two only
        // call stopSelf.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(intent.getAction())) {
            stopService();
            return START_NOT_STICKY;
        }
        if (!ACTION_START.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Clears the flag left by any earlier stop of this instance, so a stop after this start is
        // not ignored.
        stopping = false;
        ResultReceiver resultReceiver;
        // On Android 13 and later the receiver is read through the typed helper. Older versions
        // read the "startResult" extra directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resultReceiver = ParcelableExtras.getResultReceiver(intent);
        } else {
            resultReceiver = intent.getParcelableExtra("startResult");
        }
        // The order matters here. The service goes foreground first, then takes the wake lock and
        // creates the display, and only then opens the session, because openBrowserSession needs
        // the display from the step before.
        try {
            Notification notification = buildNotification("Starting in the background…");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ForegroundCompat.startForeground(this, notification);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            acquireWakeLock();
            createVirtualDisplay();
            openBrowserSession(intent);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, buildNotification("Running privately on this phone"));
            }
            // Result code 1 reports success with an empty bundle. Code 2 reports failure and
            // carries the text under "error".
            if (resultReceiver != null) resultReceiver.send(1, new Bundle());
        } catch (Exception error) {
            Log.e(TAG, "Unable to start the background browser", error);
            String message = "Could not start: ".concat(BrowserUtils.errorMessage(error));
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(message));
            String errorText = BrowserUtils.errorMessage(error);
            if (resultReceiver != null) {
                Bundle details = new Bundle();
                details.putString("error", errorText);
                resultReceiver.send(2, details);
            }
            stopService();
        }
        return START_NOT_STICKY;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Releases the client's control of the session. Returning false means onRebind is never
        // called for later binds.
        detachClient(true);
        return false;
    }

    @Override
    public final void onDestroy() {
        // The flag is set first, so any stopService call made while the session is torn down
        // returns at once.
        stopping = true;
        // The session is closed first, which can tell the client and detach it. detachClient then
        // restores the display surface, and the display is released last, after the presentation
        // on it is gone.
        closeSession();
        detachClient(false);
        releaseDisplayResources();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        ForegroundCompat.stopForeground(this);
        super.onDestroy();
    }

    /**
     * Requires a live virtual display. Any earlier presentation is closed first, so the display
     * holds at most one. The new session is stored in browserSession before show() runs.
     */
    public final void openBrowserSession(Intent launchIntent) {
        if (virtualDisplay == null || virtualDisplay.getDisplay() == null) {
            Failures.stateError("Private browser display is unavailable.");
            return;
        }
        closeSession();
        Display display = virtualDisplay.getDisplay();
        StopServiceTask stopServiceTask = new StopServiceTask(2, this);
        AgentBrowserPresentation session = new AgentBrowserPresentation(this, display, launchIntent, stopServiceTask);
        session.setOnDismissListener(new DismissListener(this, 0, session));
        browserSession = session;
        session.show();
    }

    /**
     * Runs at most once per start because of the stopping flag. It closes the session and drops
     * the client before leaving the foreground and stopping the service.
     */
    public final void stopService() {
        if (stopping) {
            return;
        }
        stopping = true;
        closeSession();
        detachClient(false);
        ForegroundCompat.stopForeground(this);
        stopSelf();
    }

    /** Shuts down the browser session together with its tabs, commands and network connections. */
    public final void closeSession() {
        // The field is read and cleared before anything else, so a re-entrant call made during
        // this teardown finds null and returns.
        AgentBrowserPresentation session = browserSession;
        browserSession = null;
        if (session == null || session.closed) {
            return;
        }
        session.cancelPending();
        // The listener is taken out and the session is marked closed before the client is told, so
        // the session no longer points at that listener while the notice is sent.
        ControlListener listener = session.controlListener;
        session.controlListener = null;
        session.sessionId = null;
        session.closed = true;
        if (listener != null) {
            String listenerSessionId = listener.sessionKey;
            AgentBrowserService service = listener.service;
            // MSG_CLOSED goes out only when the listener's key matches the client that is attached
            // now. A stale listener keyed "a" while sessionId is "b" sends nothing.
            if (listenerSessionId.equals(service.sessionId)) {
                Bundle closed = BrowserUtils.newSessionBundle(listenerSessionId);
                sendMessage(service.clientMessenger, MSG_CLOSED, closed);
                // Control is not released here, because the session itself is closing.
                service.detachClient(false);
            }
        }
        BrowserCommands runner = session.uiCommandRunner;
        // The stopped flag makes this block run once per runner. It drops the queued and cancelled
        // commands, removes the pending timeout and interrupts the executor's running tasks.
        if (runner != null && !runner.stopped) {
            runner.stopped = true;
            runner.cancelledIds.clear();
            runner.commandQueue.clear();
            DispatchRunnable timeout = runner.timeoutTask;
            if (timeout != null) {
                runner.handler.removeCallbacks(timeout);
            }
            runner.timeoutTask = null;
            runner.activeCommand = null;
            runner.executor.shutdownNow();
        }
        session.uiCommandRunner = null;
        // A null token removes every callback and message that is pending on the session's main
        // handler.
        session.mainHandler.removeCallbacksAndMessages(null);
        if (session.webSocket != null) {
            WebSocket webSocket = session.webSocket;
            // 1000 is the WebSocket close code for a normal closure.
            webSocket.close(1000, "browser closed");
        }
        session.webSocket = null;
        // This iterates over a copy so that closeTab can change session.tabs during the
        // loop.
        Iterator<WebView> iterator = new ArrayList<>(session.tabs).iterator();
        while (iterator.hasNext()) {
            WebView webView = iterator.next();
            session.closeTab(webView);
        }
        session.executor.shutdownNow();
        OkHttpClient client = session.httpClient;
        if (client != null) {
            // Shuts down OkHttp's dispatcher threads and closes the idle pooled connections, which
            // is OkHttp's documented way to release a client.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
        session.dismiss();
    }

    /**
     * Does nothing if a working display already exists. Low-RAM devices get 720x1280 and others
     * 1080x1920. Density is at least 160, so a 120 dpi device uses 160 and a 440 dpi device keeps
     * 440.
     */
    public final void createVirtualDisplay() {
        if (virtualDisplay != null && virtualDisplay.getDisplay() != null) {
            return;
        }
        ActivityManager activityManager = getSystemService(ActivityManager.class);
        boolean lowRam = activityManager != null && activityManager.isLowRamDevice();
        int width = lowRam ? 720 : 1080;
        int height = lowRam ? 1280 : 1920;
        int densityDpi = Math.max(DisplayMetrics.DENSITY_DEFAULT, getResources().getDisplayMetrics().densityDpi);
        displayWidth = width;
        displayHeight = height;
        this.displayDensity = densityDpi;

        // Frame callbacks from the ImageReader run on this background thread, away from the main
        // looper.
        frameThread = new HandlerThread("AgentBrowserFrames", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());
        // The reader holds at most two RGBA frames at a time, at the size the display was created
        // with.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new FrameListener(), frameHandler);

        DisplayManager displayManager = getSystemService(DisplayManager.class);
        if (displayManager == null) {
            Failures.stateError("Display manager is unavailable.");
            return;
        }
        // OWN_CONTENT_ONLY keeps the display from mirroring other screens, and PRESENTATION lets
        // Presentation windows be shown on it.
        virtualDisplay = displayManager.createVirtualDisplay(
                "Prism4 Agent Browser",
                width,
                height,
                densityDpi,
                imageReader.getSurface(),
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        // If Android returns no usable display, the thread and reader made above are released
        // before the error is reported.
        if (virtualDisplay == null || virtualDisplay.getDisplay() == null) {
            releaseDisplayResources();
            Failures.stateError("Android refused the private browser display.");
            return;
        }
        Log.i(TAG, "Created private display " + virtualDisplay.getDisplay().getDisplayId()
                + " at " + width + "x" + height + "@" + densityDpi);
    }

    /**
     * The display is released first so it stops drawing into the surfaces, and quitSafely lets
     * queued frame callbacks finish. Each field is set to null, so calling this again does
     * nothing.
     */
    public final void releaseDisplayResources() {
        if (virtualDisplay != null) virtualDisplay.release();
        virtualDisplay = null;
        if (surface != null) surface.release();
        surface = null;
        if (imageReader != null) imageReader.close();
        imageReader = null;
        frameHandler = null;
        if (frameThread != null) frameThread.quitSafely();
        frameThread = null;
    }

    /**
     * A held lock is kept as it is. The new lock is acquired without a timeout and stays held
     * until onDestroy releases it.
     */
    public final void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager powerManager = getSystemService(PowerManager.class);
        if (powerManager == null) {
            Failures.stateError("Power manager is unavailable.");
            return;
        }
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                getPackageName() + ":AgentBrowser");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    /**
     * Tapping the notification opens MainActivity. The stop action sends ACTION_STOP back to
     * onStartCommand, which calls stopService. With setOnlyAlertOnce, the later text updates do
     * not alert again.
     */
    public final Notification buildNotification(String text) {
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                LAUNCH_REQUEST,
                new Intent(this, MainActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stopIntent = new Intent(this, AgentBrowserService.class).setAction(ACTION_STOP);
        PendingIntent stopAction = PendingIntent.getService(
                this,
                STOP_REQUEST,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return NotificationHelper.builder(this)
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle(getString(R.string.agent_browser_notification_title))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(0, getString(R.string.agent_browser_notification_stop), stopAction)
                .build();
    }

    public final void handleAttach(Message envelope) {
        Messenger replyTo = envelope.replyTo;
        Bundle data = envelope.getData();
        // The session id is sanitized before it is used as a key for control and messages.
        String requestedSessionId = BrowserUtils.sanitizeSessionId(data.getString("sessionId"));
        Surface nextSurface;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            nextSurface = ParcelableExtras.getSurface(data);
        } else {
            nextSurface = data.getParcelable("surface");
        }
        // The incoming surface is released here unless it was handed to the display.
        boolean surfaceAttached = false;
        try {
            int width = data.getInt("width", 0);
            int height = data.getInt("height", 0);
            // Size, reply channel and surface are all checked before any state changes, so a bad
            // request leaves the service untouched.
            BrowserUtils.requireValidSize(width, height);
            if (replyTo == null || nextSurface == null || !nextSurface.isValid()) {
                throw new IllegalArgumentException("Android live browser host is unavailable.");
            }
            if (clientMessenger != null) {
                throw new IllegalStateException("Agent Browser is already open in another Prism view.");
            }
            AgentBrowserPresentation session = browserSession;
            if (session == null) {
                throw new IllegalStateException("Android Agent Browser is not running.");
            }
            // These flags record how far the attach got, so the rollback below undoes only the
            // steps that completed, in reverse order.
            boolean controlAcquired = false;
            boolean clientAttached = false;
            try {
                session.attach(requestedSessionId, new ControlListener(requestedSessionId, this));
                controlAcquired = true;
                attachClient(requestedSessionId, replyTo);
                clientAttached = true;
                attachSurface(nextSurface, width, height);
                surfaceAttached = true;
                Bundle response = BrowserUtils.newSessionBundle(requestedSessionId);
                response.putString("state", session.describeState(requestedSessionId).toString());
                // If the reply cannot be delivered, detachClient(true) releases control, restores
                // the ImageReader and releases the surface, which is owned by this service by now.
                if (!sendMessage(replyTo, MSG_ATTACHED, response)) {
                    detachClient(true);
                }
            } catch (RuntimeException error) {
                if (controlAcquired) {
                    session.detach(requestedSessionId);
                }
                if (clientAttached) {
                    detachClient(false);
                }
                throw error;
            }
        } finally {
            if (!surfaceAttached && nextSurface != null) {
                nextSurface.release();
            }
        }
    }

    /**
     * Handles one JSON command such as {"kind":"back"} from the attached client and replies with
     * the session state that results.
     */
    public final void handleCommand(Message envelope) {
        Bundle data = requireAttachedData(envelope);
        // The requestId is cleaned with the same sanitizer used for session ids and echoed back in
        // the reply.
        String requestId = BrowserUtils.sanitizeSessionId(data.getString("requestId"));
        AgentBrowserPresentation session = browserSession;
        if (session == null) {
            Failures.stateError("Android Agent Browser is not running.");
            return;
        }
        String ownerSession = sessionId;
        String command = data.getString("command");
        TabController tabs = session.tabController;
        session.requireAttached(ownerSession);
        // A null command, or one longer than 16,384 characters, is rejected before it is parsed.
        if (command == null || command.length() > 16384) {
            Failures.argumentError("Android browser command is invalid.");
            return;
        }
        JSONObject state;
        try {
            JSONObject request = new JSONObject(command);
            String kind = BrowserUtils.requireString(request, "kind", 64, true);
            switch (kind) {
                case "openTab": {
                    String url = StringUtil.normalize(request.optString("url", ""));
                    // If the url normalizes to null, the new tab opens about:blank. The tab is
                    // selected before it loads.
                    String target = url == null ? "about:blank" : UrlUtils.normalizeUrl(url);
                    AgentBrowserPresentation presentation = tabs.presentation;
                    WebView view = presentation.createTab();
                    presentation.selectTab(view);
                    view.loadUrl(target);
                    break;
                }
                case "reload":
                    session.getActiveTab().reload();
                    break;
                case "forward": {
                    WebView view = session.getActiveTab();
                    // When there is no forward (or back) history the command does nothing, but it
                    // still publishes and reports the state.
                    if (view.canGoForward()) {
                        view.goForward();
                    }
                    break;
                }
                case "back": {
                    WebView view = session.getActiveTab();
                    if (view.canGoBack()) {
                        view.goBack();
                    }
                    break;
                }
                case "closeTab":
                    tabs.closeTab(StringUtil.normalize(request.optString("tabId", "")));
                    break;
                case "switchTab": {
                    // The tabId may be at most 64 characters. An id not found in tabsById raises
                    // IllegalArgumentException.
                    String tabId = BrowserUtils.requireString(request, "tabId", 64, true);
                    AgentBrowserPresentation presentation = tabs.presentation;
                    WebView view = presentation.tabsById.get(tabId);
                    if (view == null) {
                        throw new IllegalArgumentException("Tab does not exist.");
                    }
                    presentation.selectTab(view);
                    break;
                }
                case "navigate":
                    // The url may be at most 8,192 characters and is normalized before the active
                    // tab loads it.
                    session.getActiveTab().loadUrl(
                            UrlUtils.normalizeUrl(BrowserUtils.requireString(request, "url", 8192, true)));
                    break;
                default:
                    throw new IllegalArgumentException("Browser command is unsupported in the Prism toolbar: "
                            .concat(kind));
            }
            // The state is published to the session before the same state is described for the
            // reply.
            session.publishState();
            state = session.describeState(ownerSession);
        } catch (JSONException error) {
            throw new IllegalArgumentException("Android browser command is invalid.", error);
        }
        Bundle response = BrowserUtils.newSessionBundle(sessionId);
        response.putString("requestId", requestId);
        response.putString("state", state.toString());
        sendMessage(clientMessenger, MSG_COMMAND_COMPLETED, response);
    }

    /**
     * Forwards an unparceled MotionEvent to the presentation's container view. On ACTION_UP it
     * also asks for the visual state to be posted.
     */
    public final void handleTouch(Message envelope) {
        Bundle data = requireAttachedData(envelope);
        MotionEvent event;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            event = ParcelableExtras.getMotionEvent(data);
        } else {
            event = data.getParcelable("touchEvent");
        }
        if (event == null) {
            Failures.argumentError("Android browser touch event is missing.");
            return;
        }
        try {
            AgentBrowserPresentation session = browserSession;
            if (session == null) {
                throw new IllegalStateException("Android Agent Browser is not running.");
            }
            session.requireAttached(sessionId);
            View content = session.container;
            content.dispatchTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                session.postVisualState();
            }
        } finally {
            // The event was built only for this call, so it is recycled even when dispatch throws.
            event.recycle();
        }
    }

    /**
     * The display is resized to the client's size at the stored density. displayWidth and
     * displayHeight stay unchanged, so detachClient can still restore the original size.
     */
    public final void handleResize(Message envelope) {
        Bundle data = requireAttachedData(envelope);
        int width = data.getInt("width", 0);
        int height = data.getInt("height", 0);
        BrowserUtils.requireValidSize(width, height);
        if (virtualDisplay == null || surface == null || !surface.isValid()) {
            Failures.stateError("The live Android browser is not attached.");
            return;
        }
        virtualDisplay.resize(width, height, displayDensity);
    }

    /**
     * Requires a display and no surface attached yet. The ImageReader's surface is unhooked before
     * the resize, so that fixed-size surface is never rendered at the client's size.
     */
    public final void attachSurface(Surface nextSurface, int width, int height) {
        BrowserUtils.requireValidSize(width, height);
        if (virtualDisplay == null || this.surface != null) {
            Failures.stateError("Android live browser display is unavailable.");
            return;
        }
        virtualDisplay.setSurface(null);
        virtualDisplay.resize(width, height, displayDensity);
        virtualDisplay.setSurface(nextSurface);
        this.surface = nextSurface;
    }

    /**
     * The death link is made before any field is set, so a failure leaves the service with no
     * client at all. A dead client binder is then reported through DeathRecipient.
     */
    public final void attachClient(String requestedSessionId, Messenger requester) {
        IBinder binder = requester.getBinder();
        DeathRecipient recipient = new DeathRecipient(binder, this);
        try {
            binder.linkToDeath(recipient, 0);
        } catch (RemoteException error) {
            throw new IllegalStateException("Prism closed the live browser surface.", error);
        }
        sessionId = requestedSessionId;
        clientMessenger = requester;
        clientBinder = binder;
        deathRecipient = recipient;
    }

    /**
     * Every client field is captured and cleared first, so the method can be called repeatedly and
     * from any teardown path. onUnbind passes true to release session control. closeSession and
     * stopService pass false.
     */
    public final void detachClient(boolean releaseControl) {
        String ownerSession = sessionId;
        IBinder binder = clientBinder;
        DeathRecipient recipient = deathRecipient;
        sessionId = null;
        clientMessenger = null;
        clientBinder = null;
        deathRecipient = null;
        if (binder != null && recipient != null) {
            binder.unlinkToDeath(recipient, 0);
        }
        // The client surface is released in finally, so it is freed even if restoring the
        // ImageReader throws.
        Surface ownedSurface = surface;
        surface = null;
        try {
            // Render into the private image reader again at the original display size.
            if (virtualDisplay != null && imageReader != null) {
                virtualDisplay.setSurface(null);
                virtualDisplay.resize(displayWidth, displayHeight, displayDensity);
                virtualDisplay.setSurface(imageReader.getSurface());
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not restore the private browser surface", error);
        } finally {
            if (ownedSurface != null) {
                ownedSurface.release();
            }
        }
        // Control is handed back only when a client was attached and a session still exists.
        if (releaseControl && ownerSession != null && browserSession != null) {
            browserSession.detach(ownerSession);
        }
    }

    /**
     * A message counts only if it comes from the attached client's binder and names the attached
     * session id. Otherwise it throws IllegalStateException.
     */
    public final Bundle requireAttachedData(Message envelope) {
        // For example, a message whose sanitized id is "abc", sent from the attached binder while
        // sessionId is "abc", returns its data. A message from any other binder fails.
        Bundle data = envelope.getData();
        String messageSessionId = BrowserUtils.sanitizeSessionId(data.getString("sessionId"));
        Messenger replyTo = envelope.replyTo;
        if (clientMessenger == null || clientBinder == null
                || replyTo == null
                || !clientBinder.equals(replyTo.getBinder())
                || !messageSessionId.equals(sessionId)) {
            Failures.stateError("The live Android browser is not attached.");
            return null;
        }
        return data;
    }
}
