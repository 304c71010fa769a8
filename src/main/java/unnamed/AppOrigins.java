package unnamed;

import android.net.Uri;

/** The app's sites: signing in to one of them lets Agent Browser start. */
public final class AppOrigins {
    public static final String[] AUTH_ORIGINS = {
        "https://app-one.example", "https://app-two.example", "https://app-three.example"
    };

    private AppOrigins() {
    }

    /** A trimmed ws, wss, http or https URL with a host, or null. */
    public static String normalizeUrl(String rawUrl) {
        String url = StringUtil.normalize(rawUrl);
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        boolean supported = "ws".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)
                || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        return supported && uri.getHost() != null ? url : null;
    }
}
