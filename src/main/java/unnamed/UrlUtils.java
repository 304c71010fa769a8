package unnamed;

import android.net.Uri;

public final class UrlUtils {
    private UrlUtils() {
    }

    /** Trims the URL and gives one without a scheme https, so "example.com" opens https://example.com. */
    public static String normalizeUrl(String rawUrl) {
        String url = StringUtil.normalize(rawUrl);
        if (url == null) {
            Failures.argumentError("url is required.");
        }
        return Uri.parse(url).getScheme() == null ? "https://" + url : url;
    }
}
