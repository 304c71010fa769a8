package com.solvenia.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import unnamed.HostBridge;

/**
 * Launcher activity: hosts the page's WebView and the bridge that runs AgentBrowserPlugin for it.
 * The page itself (its URL and assets) belongs to the host, so no URL is loaded here.
 */
public class MainActivity extends Activity {
    private WebView webView;
    private HostBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The WebView is the first child of android.R.id.content; the plug-in adds its views above it.
        setContentView(webView);
        bridge = new HostBridge(this, webView);
        bridge.registerPlugin(AgentBrowserPlugin.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (bridge != null) bridge.onStart();
    }

    @Override
    protected void onStop() {
        if (bridge != null) bridge.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (bridge != null) bridge.onDestroy();
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /** The bridge, so Java callers (tests, the start command) can call plug-in methods as the page does. */
    public HostBridge getBridge() {
        return bridge;
    }

    public WebView getWebView() {
        return webView;
    }
}
