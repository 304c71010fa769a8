/*
 * Validators read a key with opt, so a missing key and JSON null take the same path, and each
 * rejects a wrong type before checking length or range.
 */
package unnamed;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bundles, error texts and argument checks shared by the service, the presentation and the command
 * runner. Argument checks throw IllegalArgumentException with a message for the caller.
 */
public final class BrowserUtils {
    private BrowserUtils() {
    }

    public static Bundle newSessionBundle(String sessionId) {
        Bundle data = new Bundle();
        data.putString("sessionId", sessionId);
        return data;
    }

    /** The error's trimmed message, or its class name when it has none. */
    public static String errorMessage(Throwable error) {
        String message = StringUtil.normalize(error.getMessage());
        // With no usable message, as for a bare new IOException(), the result is the simple class
        // name "IOException".
        return message != null ? message : error.getClass().getSimpleName();
    }

    public static JSONObject errorResult(String message) {
        return jsonOf("ok", false, "error", message);
    }

    /** A trimmed id of 1 to 160 characters. */
    public static String sanitizeSessionId(String sessionId) {
        String id = StringUtil.normalize(sessionId);
        if (id == null || id.length() > 160) {
            Failures.argumentError("Android browser session is invalid.");
        }
        return id;
    }

    public static void requireValidSize(int width, int height) {
        // Both bounds are inclusive: 8192 × 8192 passes, while 0 × 100 or 8193 × 1 fails.
        if (width < 1 || height < 1 || width > 8192 || height > 8192) {
            Failures.argumentError("Android live browser surface size is invalid.");
        }
    }

    /** A non-empty string of at most maxLength characters, trimmed first when trim is set. */
    public static String requireString(JSONObject object, String key, int maxLength, boolean trim) {
        // Errors from optString come first, so a non-string or too-long value reports that error
        // rather than "is required".
        String value = optString(object, key, maxLength, trim);
        if (value == null) {
            Failures.argumentError(key + " is required.");
        }
        return value;
    }

    /** Like requireString, but a missing, null or empty value gives null. */
    public static String optString(JSONObject object, String key, int maxLength, boolean trim) {
        Object raw = object.opt(key);
        if (raw == null || raw == JSONObject.NULL) {
            return null;
        }
        if (!(raw instanceof String)) {
            Failures.argumentError(key + " must be a string.");
        }
        // Length is checked after trimming, so with trim set "  ab  " counts as 2 characters; a
        // value of only spaces trims to "" and is returned as null.
        String value = trim ? ((String) raw).trim() : (String) raw;
        if (value.length() > maxLength) {
            Failures.argumentError(key + " is too long.");
        }
        return value.isEmpty() ? null : value;
    }

    public static boolean optBoolean(JSONObject object, String key, boolean defaultValue) {
        Object raw = object.opt(key);
        if (raw == null || raw == JSONObject.NULL) {
            return defaultValue;
        }
        // Only a JSON boolean passes; the string "true" or the number 1 is rejected.
        if (!(raw instanceof Boolean)) {
            Failures.argumentError(key + " must be true or false.");
        }
        return (Boolean) raw;
    }

    public static int requireInt(JSONObject object, String key, int min, int max) {
        Object raw = object.opt(key);
        // A missing or non-numeric value becomes NaN, which fails the rint test because NaN never
        // equals itself.
        double value = raw instanceof Number ? ((Number) raw).doubleValue() : Double.NaN;
        // Whole-number check with an inclusive range: for 0 to 10, 7.0 gives 7, while 7.5 fails
        // since rint(7.5) is 8.0.
        if (value != Math.rint(value) || value < min || value > max) {
            Failures.argumentError(key + " must be a whole number from " + min + " to " + max + ".");
        }
        return (int) value;
    }

    public static double requireDouble(String key, JSONObject object) {
        Object raw = object.opt(key);
        // Rejects missing, non-numeric, NaN and infinite values; the key comes before the object
        // here, unlike the other readers.
        if (!(raw instanceof Number) || !Double.isFinite(((Number) raw).doubleValue())) {
            Failures.argumentError(key + " must be a number.");
        }
        return ((Number) raw).doubleValue();
    }

    /** A ref that the page-state script assigned, such as "e12". */
    public static String requireRef(JSONObject object) {
        String ref = requireString(object, "ref", 16, true);
        // The pattern must match the whole trimmed ref, not just a part of it.
        if (!BrowserCommands.refPattern.matcher(ref).matches()) {
            Failures.argumentError("Element ref is invalid.");
        }
        return ref;
    }

    /** Keys and values alternate. */
    public static JSONObject jsonOf(Object... pairs) {
        JSONObject object = new JSONObject();
        // Steps two at a time, so pairs needs an even length, with a String at every even index.
        for (int index = 0; index < pairs.length; index += 2) {
            putValue(object, (String) pairs[index], pairs[index + 1]);
        }
        return object;
    }

    public static void putValue(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException error) {
            throw new IllegalStateException("Could not encode Android browser data.", error);
        }
    }
}
