// Stands in for the Capacitor host (written from the plug-in's calls; no Capacitor source used).
// One call from the page: its options and a single answer (resolve or reject), from any thread.
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

public class td0 {
    private final HostBridge bridge;
    private final String callbackId;
    private final JSONObject data;
    private final AtomicBoolean answered = new AtomicBoolean();

    public td0(HostBridge bridge, String callbackId, JSONObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.data = data == null ? new JSONObject() : data;
    }

    public String g(String key, String def) { return data.opt(key) instanceof String ? data.optString(key) : def; }

    /** A JSON number with a whole int value, else def. */
    public Integer e(String key, Integer def) {
        Object value = data.opt(key);
        if (!(value instanceof Number)) return def;
        double number = ((Number) value).doubleValue();
        return number == (int) number ? Integer.valueOf((int) number) : def;
    }

    public Boolean c(String key, Boolean def) { return data.opt(key) instanceof Boolean ? (Boolean) data.opt(key) : def; }

    public Double d(String key) { return data.opt(key) instanceof Number ? Double.valueOf(data.optDouble(key)) : null; }

    public w30 f(String key, w30 def) {
        Object value = data.opt(key);
        if (!(value instanceof JSONObject)) return def;
        try { return new w30(value.toString()); } catch (org.json.JSONException error) { return def; }
    }

    /** Resolves with data (null sends {}). Ignored after the first answer. */
    public void j(w30 result) {
        if (answered.compareAndSet(false, true)) bridge.deliverResult(callbackId, true, result == null ? new w30() : result);
    }

    /** Rejects with {message, code} plus data when given. Ignored after the first answer. */
    public void h(String message, String code, Exception error, w30 extra) {
        if (!answered.compareAndSet(false, true)) return;
        if (message == null && error != null) message = error.toString();
        w30 result = new w30().h("message", message).h("code", code);
        if (extra != null) result.g("data", extra);
        bridge.deliverResult(callbackId, false, result);
    }
}
