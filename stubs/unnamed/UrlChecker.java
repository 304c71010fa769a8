// Stand-in for the updater's URL check: probes a URL off the main thread with a HEAD request and
// reports the status, content type or error on the main thread.
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

public final class UrlChecker {
    public interface Callback {
        void onResult(String url, String status, String contentType, String error);
    }

    public final Callback callback;
    private final Executor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UrlChecker(Executor executor, Callback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    public void check(String url) {
        executor.execute(() -> mainHandler.post(probe(url)));
    }

    private TaskRunnable probe(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("HEAD");
                String status = String.valueOf(connection.getResponseCode());
                return new TaskRunnable(this, url, status, connection.getContentType(), null, 2);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | ClassCastException e) {
            return new TaskRunnable(this, url, null, null, String.valueOf(e.getMessage()), 2);
        }
    }
}
