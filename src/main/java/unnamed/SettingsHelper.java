package unnamed;

import android.webkit.WebSettings;

public final class SettingsHelper {
    private SettingsHelper() {
    }

    /** Lays pages out at their own viewport width, zoomed to fit, as a phone browser does. */
    public static void apply(WebSettings settings) {
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }
}
