// Stand-in for WorkManager's tracing helpers.
package unnamed;

import android.os.Trace;

public final class TraceUtil {
    // Trace section names longer than this are rejected by android.os.Trace.
    private static final int MAX_SECTION_NAME = 127;

    private TraceUtil() {
    }

    public static boolean isEnabled() {
        return Trace.isEnabled();
    }

    public static String sectionName(String name) {
        return name.length() <= MAX_SECTION_NAME ? name : name.substring(0, MAX_SECTION_NAME);
    }
}
