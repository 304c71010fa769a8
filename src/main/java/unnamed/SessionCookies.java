package unnamed;

import android.webkit.CookieManager;

import java.net.HttpURLConnection;

/** The sign-in cookies that the app's WebView holds for its origins. */
public final class SessionCookies {
    private SessionCookies() {
    }

    public static String cookieFor(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public static boolean hasSession(String cookies) {
        return StringUtil.normalize(cookies) != null;
    }

    /** Sends the WebView's cookies for the URL with the request. */
    public static void attach(HttpURLConnection connection, String url) {
        String cookies = cookieFor(url);
        if (hasSession(cookies)) {
            connection.setRequestProperty("Cookie", cookies);
        }
    }
}
