// Stands in for the Capacitor host (written from the plug-in's calls; no Capacitor source used).
// A JSON result object with chaining setters; null values are kept as JSONObject.NULL.
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class w30 extends JSONObject {
    public w30() {}
    public w30(String json) throws JSONException { super(json); }

    public w30 i(String key, boolean value) { return set(key, value); }
    public w30 h(String key, String value) { return set(key, value); }
    /** Note the order: value first, then key. */
    public w30 d(int value, String key) { return set(key, value); }
    public w30 f(String key, double value) { return set(key, value); }
    public w30 g(String key, Object value) { return set(key, value); }

    private w30 set(String key, Object value) {
        try {
            put(key, value == null ? JSONObject.NULL : value);
            return this;
        } catch (JSONException error) {
            throw new RuntimeException(error);
        }
    }
}
