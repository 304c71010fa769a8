// Stand-in for Capacitor's Cordova web view: only its eval bridge mode.
package com.getcapacitor.cordova;

import android.webkit.WebView;

import unnamed.DispatchRunnable;
import unnamed.PendingJsQueue;

public class MockCordovaWebViewImpl {

    // Sends queued native-to-JS scripts to the page by evaluating them on the web view's thread.
    public static class CapacitorEvalBridgeMode {
        public final WebView a;

        public CapacitorEvalBridgeMode(WebView webView) {
            this.a = webView;
        }

        public void notifyQueued(PendingJsQueue queue) {
            a.post(new DispatchRunnable(this, 22, queue));
        }
    }
}
