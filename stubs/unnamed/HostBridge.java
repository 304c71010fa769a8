// Stands in for the Capacitor host (written from the plug-in's calls; no Capacitor source used).
// Registers plug-ins, runs their @ae0 methods for the page and hands answers and events back
// to the page (evaluateJavascript on the main thread) and to Java listeners (on the answering thread).
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;

public class HostBridge {
    /** The page posts {callbackId?, pluginId, methodName, options} to window.HostBridgeNative.postMessage. */
    public static final String JS_INTERFACE = "HostBridgeNative";

    public interface Listener {
        void onResult(String callbackId, boolean success, JSONObject data);
        void onEvent(String pluginName, String eventName, JSONObject data);
    }

    public final WebView k;
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, sd0> plugins = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong nextId = new AtomicLong();

    public HostBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.k = webView;
        webView.addJavascriptInterface(this, JS_INTERFACE);
    }

    public Activity getActivity() { return activity; }
    public void addListener(Listener listener) { listeners.add(listener); }
    public sd0 getPlugin(String name) { return plugins.get(name); }

    public <T extends sd0> T registerPlugin(Class<T> type) {
        pf info = type.getAnnotation(pf.class);
        String name = info != null ? info.name() : type.getSimpleName();
        T plugin;
        try { plugin = type.getDeclaredConstructor().newInstance(); } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot create plug-in " + type.getName(), error);
        }
        plugin.attach(this, name);
        plugins.put(name, plugin);
        plugin.load();
        return plugin;
    }

    public void onStart() { for (sd0 plugin : plugins.values()) plugin.handleOnStart(); }
    public void onStop() { for (sd0 plugin : plugins.values()) plugin.handleOnStop(); }
    public void onDestroy() { for (sd0 plugin : plugins.values()) plugin.handleOnDestroy(); }

    /** Entry point for the page (any thread); the plug-in method runs on the main thread. */
    @JavascriptInterface
    public void postMessage(String json) {
        try {
            JSONObject message = new JSONObject(json);
            String id = message.optString("callbackId", "");
            String callbackId = id.isEmpty() ? newCallbackId() : id;
            String plugin = message.optString("pluginId"), method = message.optString("methodName");
            JSONObject options = message.optJSONObject("options");
            // In this stub plug-in methods sent from the page run on the main thread, whereas
            // Capacitor runs them on its own plug-in handler thread.
            main.post(() -> invoke(callbackId, plugin, method, options));
        } catch (org.json.JSONException error) {
            android.util.Log.w("HostBridge", "Bad message from the page: " + json, error);
        }
    }

    /** Runs an @ae0 method on the calling thread, as the page would; returns the call's callback id. */
    public String call(String pluginName, String methodName, JSONObject data) {
        String callbackId = newCallbackId();
        invoke(callbackId, pluginName, methodName, data);
        return callbackId;
    }

    private void invoke(String callbackId, String pluginName, String methodName, JSONObject data) {
        td0 call = new td0(this, callbackId, data);
        sd0 plugin = pluginName == null ? null : plugins.get(pluginName);
        Method method = null;
        for (Method m : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(ae0.class)
                && m.getParameterCount() == 1 && m.getParameterTypes()[0] == td0.class) method = m;
        }
        if (plugin == null) {
            call.h("Plugin " + pluginName + " does not exist.", "UNIMPLEMENTED", null, null);
        } else if (method == null) {
            call.h("Method " + methodName + " is not implemented by " + pluginName + ".", "UNIMPLEMENTED", null, null);
        } else {
            try { method.invoke(plugin, call); } catch (ReflectiveOperationException | RuntimeException error) {
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                call.h(cause.getMessage() != null ? cause.getMessage() : cause.toString(), null, null, null);
            }
        }
    }

    void deliverResult(String callbackId, boolean success, JSONObject data) {
        for (Listener listener : listeners) listener.onResult(callbackId, success, data);
        sendToPage(new w30().h("type", "result").h("callbackId", callbackId).i("success", success).g("data", data));
    }

    void deliverEvent(String pluginName, String eventName, JSONObject data) {
        for (Listener listener : listeners) listener.onEvent(pluginName, eventName, data);
        sendToPage(new w30().h("type", "event").h("pluginId", pluginName).h("eventName", eventName).g("data", data));
    }

    private void sendToPage(JSONObject message) {
        String script = "window.HostBridge && window.HostBridge.onMessage(" + message + ")";
        main.post(() -> k.evaluateJavascript(script, null));
    }

    private String newCallbackId() { return "cb" + nextId.incrementAndGet(); }
}
