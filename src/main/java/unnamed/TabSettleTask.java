package unnamed;

import android.webkit.WebView;

/** Waits for a newly selected tab to load before replying with the state. */
public final class TabSettleTask implements Runnable {
    public final BrowserCommands commands;
    public final String commandId;
    public final WebView view;
    public final long deadline;

    public TabSettleTask(BrowserCommands commands, String commandId, WebView view, long deadline) {
        this.commands = commands;
        this.commandId = commandId;
        this.view = view;
        this.deadline = deadline;
    }

    @Override
    public void run() {
        commands.awaitPageLoad(commandId, view, null, false, deadline);
    }
}
