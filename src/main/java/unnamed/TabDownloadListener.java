package unnamed;

import android.webkit.DownloadListener;

/** Tabs have no file access, so downloads are refused and only noted. */
public final class TabDownloadListener implements DownloadListener {
    public final AgentBrowserPresentation presentation;

    public TabDownloadListener(AgentBrowserPresentation presentation) {
        this.presentation = presentation;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength) {
        AgentBrowserPresentation.logStatus("Downloads are unavailable in Agent Browser.");
    }
}
