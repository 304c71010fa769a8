/*
 * Static helpers for the plug-in; each takes an AgentBrowserSupport instance as its first argument
 * and never reads it, then either delegates to BrowserUtils or StringUtil or calls the platform
 * directly.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;

/** The plug-in's helpers, reached through its Companion instance. */
public final class AgentBrowserSupport {
    /**
     * Cap on the bytes readResponse keeps: 64 × 1024 = 65536.
     */
    private static final int MAX_TICKET_RESPONSE_BYTES = 64 * 1024;

    public static ViewGroup contentView(AgentBrowserSupport helpers, Activity activity) {
        // android.R.id.content is the activity's content root, the parent that setContentView
        // fills.
        return activity.findViewById(android.R.id.content);
    }

    public static String errorMessage(AgentBrowserSupport helpers, Throwable error) {
        return BrowserUtils.errorMessage(error);
    }

    public static boolean isFinite(AgentBrowserSupport helpers, double value) {
        // NaN and both infinities give false.
        return Double.isFinite(value);
    }

    /** An up or a cancel ends a gesture. */
    public static boolean isGestureEnd(AgentBrowserSupport helpers, MotionEvent event) {
        int action = event.getActionMasked();
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    /** Reads at most 64 KiB of the body as UTF-8; a missing body reads as "". */
    public static String readResponse(AgentBrowserSupport helpers, InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream input = stream) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            // Each read asks for at most the room left under the cap, so the body never passes
            // 65536 bytes; a 100 KiB body stops after eight full 8192-byte chunks and the rest
            // stays unread when try-with-resources closes the stream.
            while (body.size() < MAX_TICKET_RESPONSE_BYTES
                    && (read = input.read(chunk, 0, Math.min(chunk.length, MAX_TICKET_RESPONSE_BYTES - body.size()))) != -1) {
                body.write(chunk, 0, read);
            }
            return body.toString(StandardCharsets.UTF_8);
        }
    }

    public static Bundle sessionBundle(AgentBrowserSupport helpers, String sessionId) {
        return BrowserUtils.newSessionBundle(sessionId);
    }

    /** The "state" JSON that a service reply carries, empty when there is none. */
    public static w30 stateFromBundle(AgentBrowserSupport helpers, Bundle data) {
        try {
            // A reply without a state key parses as "{}", and text that is not valid JSON yields
            // the no-argument instance instead of throwing.
            return new w30(data.getString("state", "{}"));
        } catch (JSONException error) {
            return new w30();
        }
    }

    public static String trimToNull(AgentBrowserSupport helpers, String text) {
        return StringUtil.normalize(text);
    }
}
