// Stand-in for Play Core's logger: formats its arguments into the message and writes it to
// android.util.Log.
package unnamed;

import android.util.Log;

import java.util.Locale;

public final class PlayLogger {
    private final String tag;

    public PlayLogger(String tag) {
        this.tag = tag;
    }

    public void log(Object[] args, String format) {
        Log.i(tag, String.format(Locale.US, format, args));
    }
}
