package unnamed;

import android.webkit.WebView;

/** Reloads the active tab at its new size and replies with the state once it has loaded. */
public final class ViewportReloadTask implements Runnable {
    public final BrowserCommands commands;

    public ViewportReloadTask(BrowserCommands commands, int kind) {
        this.commands = commands;
    }

    @Override
    public void run() {
        WebView view = commands.activeWebView();
        view.reload();
        commands.scheduleLoadCheck(view, null);
    }
}
